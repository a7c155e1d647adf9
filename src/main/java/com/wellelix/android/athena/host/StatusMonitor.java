/*
 * One receiver serves StatusActivity from three sources: engine and log updates, registered
 * together under the package's broadcast permission, and connectivity changes, registered under a
 * second filter. start registers first and then broadcasts two queries, whose answers come back
 * through the same onReceive; stop unregisters. onReceive writes directly into the activity's
 * state, manifestUrl and logAdapter fields and calls updateStatus, relying on registerReceiver
 * without a Handler to deliver on the main thread.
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

/**
 * Feeds StatusActivity with engine state, log lines and connectivity changes, as LogActivityReceiver
 * does for LogActivity.
 */
class StatusMonitor extends BroadcastReceiver
{
	final StatusActivity activity;

	StatusMonitor(StatusActivity activity)
	{
		super();

		this.activity = activity;
	}

	/**
	 * Registers for the updates and asks for the current state and the last 50 log lines. Stopping
	 * first keeps repeated calls from registering twice.
	 */
	public void start()
	{
		this.stop();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE");
		filter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
		this.activity.registerReceiver(this, filter, this.activity.getPackageName() + ".permission.BROADCAST", null);

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.activity.registerReceiver(this, filter);

		// The queries go out only after both registrations, so their replies cannot arrive before
		// the receiver is listening.
		Intent query = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY");
		this.activity.sendBroadcast(query);

		query = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");
		query.putExtra("Limit", 50);
		this.activity.sendBroadcast(query);
	}

	public void stop()
	{
		try
		{
			// unregisterReceiver throws when not registered, so this can be called at any time.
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
				this.activity.state = new Bundle(extras);

			this.activity.updateStatus();

			Intent startIntent = null;

			// Both the stored property and activity.manifestUrl are compared by length, so both
			// must be non-null. For example, going from empty to a URL opens MainActivity and
			// finishes this screen, while a URL before and after does nothing.
			String manifestUrl = HostDatabase.getInstance(context).getProperty("library_manifest_url");
			// Switches to MainActivity only when the stored URL goes from empty to set.
			if (manifestUrl.length() > 0 && this.activity.manifestUrl.length() == 0)
				startIntent = new Intent(context, MainActivity.class);

			this.activity.manifestUrl = manifestUrl;

			if (startIntent != null)
			{
				// CLEAR_TOP reuses a MainActivity already in the task and closes what sits above
				// it. finish then removes this screen, so Back does not return to it.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.activity.startActivity(startIntent);

				this.activity.finish();
			}
		}
		else if (action.equals("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE"))
		{
			Parcelable[] events = intent.getParcelableArrayExtra("Events");
			Logger.Event event = intent.getParcelableExtra("Event");
			// A full "Events" array replaces the list, creating the adapter on first use. A single
			// "Event" is added only once the list exists.
			if (events != null)
			{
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
