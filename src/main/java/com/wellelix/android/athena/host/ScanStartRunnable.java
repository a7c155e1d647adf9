/*
 * Begins scanning by requesting auto-focus from the activity when run.
 */
package com.wellelix.android.athena.host;

class ScanStartRunnable implements Runnable
{
	final ScanActivity activity;

	ScanStartRunnable(ScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		this.activity.requestAutoFocus();
	}
}
