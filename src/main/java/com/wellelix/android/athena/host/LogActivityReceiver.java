/*
 * Feeds LogActivity with host status, log events and connectivity changes. register subscribes to
 * the permission-guarded engine and logger update broadcasts and to connectivity changes, then
 * queries both senders for their current state. onReceive stores the status, fills or extends the
 * log list, and switches to MainActivity once a library manifest URL first appears.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.wellelix.android.athena.core.Logger;

class LogActivityReceiver extends BroadcastReceiver
{
	final LogActivity activity;

	LogActivityReceiver(LogActivity activity)
	{
		super();

		this.activity = activity;
	}

	public void register()
	{
		this.unregister();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE");
		filter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
		this.activity.registerReceiver(this, filter, this.activity.getPackageName() + ".permission.BROADCAST", null);

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.activity.registerReceiver(this, filter);

		Intent query = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY");
		this.activity.sendBroadcast(query);

		query = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");
		// A limit of 50 matches the number of rows LogAdapter keeps.
		query.putExtra("Limit", 50);
		this.activity.sendBroadcast(query);
	}

	public void unregister()
	{
		try
		{
			this.activity.unregisterReceiver(this);
		}
		catch (Exception err)
		{
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE"))
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
				this.activity.status = new Bundle(extras);

			this.activity.updateStatus();

			Intent startIntent = null;

			String manifestUrl = HostDatabase.getInstance(context).getProperty("library_manifest_url");
			// The switch fires only on a change from empty to non-empty. If the activity holds ""
			// and the stored property is non-empty, MainActivity starts with CLEAR_TOP and this
			// activity finishes.
			if (manifestUrl.length() > 0 && this.activity.manifestUrl.length() == 0)
				startIntent = new Intent(context, MainActivity.class);

			this.activity.manifestUrl = manifestUrl;

			if (startIntent != null)
			{
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.activity.startActivity(startIntent);

				this.activity.finish();
			}
		}
		else if (action.equals("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE"))
		{
			// A broadcast with "Events" replaces the whole list; "Event" is used only when
			// "Events" is absent.
			Parcelable[] events = intent.getParcelableArrayExtra("Events");
			Logger.Event event = intent.getParcelableExtra("Event");
			if (events != null)
			{
				// The adapter is created from the first full event list, so single events that
				// arrive before it exists are dropped.
				if (this.activity.logAdapter == null)
				{
					this.activity.logAdapter = new LogAdapter(this.activity);

					this.activity.logList.setAdapter(this.activity.logAdapter);
				}

				this.activity.logAdapter.setEvents(events);
			}
			else if (event != null)
			{
				if (this.activity.logAdapter != null)
					this.activity.logAdapter.addEvent(event);
			}
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			this.activity.updateStatus();
		}
	}
}
