/*
 * Each run only calls setEnabled(true) on the menu item it was built with, so that item stays
 * disabled until the posted task actually runs.
 */
package com.wellelix.android.athena.host;

import android.view.MenuItem;

/**
 * Posted task that enables a plugin action menu item again once the delay after the action has
 * passed.
 */
class PluginActionTask implements Runnable
{
	final StatusActivity activity;

	final MenuItem item;

	PluginActionTask(StatusActivity activity, MenuItem item)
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
