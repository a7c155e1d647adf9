/*
 * Finishes one decode step. A decoded string is returned through returnCode, while a null result
 * requests another preview frame, so decoding repeats until it succeeds.
 */
package com.wellelix.android.athena.host;

class ScanResultRunnable implements Runnable
{
	final ScanDecodeRunnable decodeTask;

	final String result;

	ScanResultRunnable(ScanDecodeRunnable decodeTask, String result)
	{
		this.decodeTask = decodeTask;
		this.result = result;
	}

	@Override
	public void run()
	{
		if (this.result != null)
			this.decodeTask.activity.returnCode(this.result);
		else
			this.decodeTask.activity.requestPreviewFrame();
	}
}
