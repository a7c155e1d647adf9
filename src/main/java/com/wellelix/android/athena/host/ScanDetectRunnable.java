/*
 * Asks the scan activity for the next preview frame when run.
 */
package com.wellelix.android.athena.host;

class ScanDetectRunnable implements Runnable
{
	final ScanActivity activity;

	ScanDetectRunnable(ScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		this.activity.requestPreviewFrame();
	}
}
