/*
 * Listens for broadcasts for a HostEngine: the query, wakeup and plugin actions guarded by the
 * package's permission, plus system locale and connectivity changes. A query makes the engine
 * rebroadcast its state, and a wakeup holds a partial wake lock for the requested duration. Locale
 * changes and real network changes schedule a delayed engine restart through RefreshTask. The
 * delayHandler field is guarded by engine.lock and shared with RefreshTask, so only one refresh is
 * pending at a time.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.util.List;

// Event Receiver:
/*package*/ class EngineEventReceiver extends BroadcastReceiver
{
// Private Variables:
	/*package*/ final HostEngine engine;
	/**
	 * Holds the last description from currentNetworkState, so repeated connectivity broadcasts
	 * with no actual change do not schedule refreshes.
	 */
	private String lastNetworkState = null;
	Handler delayHandler = null;
	
// Constructor:
	public EngineEventReceiver(HostEngine engine)
	{
		this.engine = engine;
		lastNetworkState = currentNetworkState();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY");
		intentFilter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_WAKEUP");
		intentFilter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN");
		// The permission argument limits senders of these three actions to holders of the
		// package's BROADCAST permission; the system broadcasts below are registered without one.
		engine.context.registerReceiver(this, intentFilter, engine.context.getPackageName() + ".permission.BROADCAST", null);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		engine.context.registerReceiver(this, intentFilter);
	}
	
// Get Network State Description:
	private String currentNetworkState()
	{
		String netState = AppInfo.getNetworkState();
		String netType = AppInfo.getNetworkType(engine.context);
		// Joins state and type with one space, for example "CONNECTED" and "WIFI" give "CONNECTED
		// WIFI"; an empty part is dropped with no stray space.
		if (netType.length() > 0)
		{
			if (netState.length() > 0) netState += " ";
			netState += netType;
		}
		return netState;
	}
	
// Schedule Refresh:
	private void scheduleRefresh(long delay)
	{
		synchronized (engine.lock)
		{
			// Nothing is scheduled while the engine thread is null, and a request made while one
			// is already pending is dropped; RefreshTask clears delayHandler when it fires.
			// Handler() binds to the calling thread's Looper, which is the main thread inside
			// onReceive.
			if (engine.thread != null && delayHandler == null)
			{
				delayHandler = new Handler();
				delayHandler.postDelayed(new RefreshTask(this), delay);
			}
		}
	}
	
// Process Broadcast Intents:
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY"))
		{
			// Status Request:
			engine.broadcastState();
		}
		else if (action.equals("com.wellelix.android.athena.host.HostEngine.ACTION_WAKEUP"))
		{
			// Wakeup Request:
			long duration = intent.getLongExtra("duration", 0L);
			// A missing or zero duration extra acquires no wake lock.
			if (duration > 0L)
			{
				WakeLockHolder.acquireWithTimeout(engine.context, PowerManager.PARTIAL_WAKE_LOCK, engine.getAppName(), duration);
			}
		}
		else if (action.equals("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN"))
		{
			// Plugin Request:
			int actionId = intent.getIntExtra("id", 0);
			if (actionId > 0)
			{
				synchronized (engine.lock)
				{
					for (AbstractHandler plugin : (List<AbstractHandler>)engine.plugins)
					{
						try { if (!plugin.acceptsStatus(actionId)) continue; }
						catch (Exception e) { continue; }
						return;
					}
				}
			}
		}
		else if (action.equals(Intent.ACTION_LOCALE_CHANGED))
		{
			// Locale Change Event:
			scheduleRefresh(5000L);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// Network State Change Event:
			String netState = currentNetworkState();
			if (!netState.equals(lastNetworkState))
			{
				lastNetworkState = netState;
				scheduleRefresh(5000L);
			}
		}
	}
}
