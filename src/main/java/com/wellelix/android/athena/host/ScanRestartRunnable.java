/*
 * Restarts scanning by requesting another auto-focus from the activity.
 */
package com.wellelix.android.athena.host;

class ScanRestartRunnable implements Runnable
{
	final ScanActivity activity;

	ScanRestartRunnable(ScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		this.activity.requestAutoFocus();
	}
}
