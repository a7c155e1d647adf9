/*
 * Ties the engine's lifetime to this started service: creating the service starts the engine with
 * the true flag, destroying it stops the engine, and binding is refused by returning null.
 */
package com.wellelix.android.athena.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the engine while the service lives. It starts hard when created; later start commands leave
 * the running engine alone, so a restart is stopService then startService.
 */
public class HostService extends Service
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		HostEngine.getInstance(this).start(true);
	}

	@Override
	public void onDestroy()
	{
		HostEngine.getInstance(this).stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
