/*
 * Decodes one preview frame on whatever thread runs it. It then posts a ScanResultRunnable to the
 * activity's main handler, so the outcome is handled on that handler's thread.
 */
package com.wellelix.android.athena.host;

class ScanDecodeRunnable implements Runnable
{
	final ScanActivity activity;

	final byte[] data;

	final int width;

	final int height;

	ScanDecodeRunnable(ScanActivity activity, byte[] data, int width, int height)
	{
		this.activity = activity;
		this.data = data;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run()
	{
		String text = this.activity.decodeFrame(this.data, this.width, this.height);
		this.activity.mainHandler.post(new ScanResultRunnable(this, text));
	}
}
