package com.wellelix.android.athena.plugin.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

class InstallerReceiver extends BroadcastReceiver
{
	private HandlerThread thread = null;
	final PackageInstaller owner;
	
	public void dispose()
	{
		try { owner.context.unregisterReceiver(this); } catch (Exception e) { }
		try { thread.getLooper().quit(); } catch (Exception e) { }
	}
	
	public InstallerReceiver(PackageInstaller owner)
	{
		this.owner = owner;
		
		thread = new HandlerThread("Installer-Engine");
		thread.start();
		
		Handler handler = new Handler(thread.getLooper());
		
		IntentFilter intentFilter;
		
		// Intents For Self
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE");
		intentFilter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD");
		intentFilter.addAction("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
		owner.context.registerReceiver(this, intentFilter, owner.context.getPackageName() +
			".permission.BROADCAST", handler);
		
		// Packages
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		owner.context.registerReceiver(this, intentFilter, null, handler);
		
		// SD Card
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		owner.context.registerReceiver(this, intentFilter, null, handler);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String ACTION_UPDATE = "com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE";
		final String ACTION_DOWNLOAD = "com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD";
		final String ACTION_POLICY_UPDATE = "com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE";

		if (intent.getAction().equals(ACTION_UPDATE))
		{
			if (!intent.hasExtra("packages")) { owner.broadcastUpdate(false); }
		}
		else if (intent.getAction().equals(ACTION_DOWNLOAD)) { owner.startNextDownload(); }
		else if (intent.getAction().equals(ACTION_POLICY_UPDATE)) { owner.broadcastUpdate(false); }
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) { owner.broadcastUpdate(false); }
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) { owner.broadcastUpdate(false); }
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) { owner.broadcastUpdate(false); }
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) { owner.broadcastUpdate(false); }
	}
}
