/*
 * Cancels the current scan through the activity when run.
 */
package com.wellelix.android.athena.host;

class ScanRefreshRunnable implements Runnable
{
	final ScanActivity activity;

	ScanRefreshRunnable(ScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		this.activity.cancelScan();
	}
}
