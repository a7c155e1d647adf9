package com.wellelix.android.athena.host;

import android.view.MenuItem;

/**
 * Posted task that enables the restart menu item again once the delay after a restart has passed.
 */
class RestartTask implements Runnable
{
	final StatusActivity activity;

	final MenuItem item;

	RestartTask(StatusActivity activity, MenuItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.item.setEnabled(true);
	}
}
