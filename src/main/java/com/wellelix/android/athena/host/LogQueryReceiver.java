/*
 * Answers HostLogger query broadcasts by broadcasting the recent log events. It registers itself
 * in the constructor and requires senders to hold the package's BROADCAST permission.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/*package*/ class LogQueryReceiver extends BroadcastReceiver
{
// Variables:
	/*package*/ final HostLogger logger;
	
// Constructor:
	public LogQueryReceiver(HostLogger logger)
	{
		this.logger = logger;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");
		logger.context.registerReceiver(this, filter, logger.context.getPackageName() + ".permission.BROADCAST", null);
	}
	
// Log Query Broadcast Receiver:
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY"))
		{
			// Log Query Request:
			int limit = intent.getIntExtra("Limit", 0);
			// A missing Limit extra (the key is case-sensitive) passes 0 to getRecentEvents.
			logger.broadcastEvents(logger.getRecentEvents(limit));
		}
	}
}
