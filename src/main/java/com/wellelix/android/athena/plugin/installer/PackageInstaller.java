package com.wellelix.android.athena.plugin.installer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.policy.DeviceAdmin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class PackageInstaller implements DownloadListener
{
	Context context = null;
	private ServerHost host = null;
	private PluginSettings packageSource = null;
	private InstallerDatabase database = null;
	private InstallerReceiver receiver = null;
	private DownloadTask downloadTask = null;
	
	private synchronized String computeFileKey(String name, int version)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(name.getBytes("UTF-8"));
			md.update(Integer.toString(version).getBytes("UTF-8"));
			return AppInfo.toHexString(md.digest());
		}
		catch (Exception e) { throw new IllegalStateException(e); }
	}
	
	private synchronized void log(int level, String message)
	{
		host.getLogger().log(level, "Installer", message);
	}
	
	private synchronized File getInstallerDir() {
	    File dir = new File(AppInfo.getDataDir(context), "installer");
		dir.mkdirs();
		return dir;
	}

	private synchronized File getDownloadsDir()
	{
		File dir = new File(getInstallerDir(), "downloads");
		dir.mkdirs();
		return dir;
	}
	
	private synchronized File getPackagesDir()
	{
		File dir = new File(getInstallerDir(), "packages");
		dir.mkdirs();
		return dir;
	}
	
	private synchronized File getDownloadFile(String name, int version)
	{
		return new File(getDownloadsDir(), computeFileKey(name, version) + ".apk");
	}
	
	private synchronized File getPackageFile(String name, int version)
	{
		return new File(getPackagesDir(), computeFileKey(name, version) + ".apk");		
	}
	
	private synchronized void deleteRecursive(File file)
	{
		if (file.isDirectory()) {
			for (File child : file.listFiles()) { deleteRecursive(child); }
		}
		
		file.delete();
	}
	
	private synchronized void scheduleAlarm(String action, long time)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, time, PendingIntent.getBroadcast(context, 0, new Intent(action), 0));
	}
	
	private synchronized void cancelAlarm(String action)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(action), 0));
	}
	
	private synchronized void cleanStaleFiles(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) { return; }
		
		Set<String> fileNames = new LinkedHashSet<String>();
		for (PackageSetting packageSetting : packageSource.getPackages()) {
			fileNames.add(computeFileKey(packageSetting.getName(), packageSetting.getVersion()) + ".apk");
		}
		for (File file : files) {
			if (!file.isFile() || !fileNames.contains(file.getName())) { deleteRecursive(file); }
		}
	}
	
	private synchronized long getDownloadTime(String packageName)
	{
		Cursor cursor = database.query("SELECT download_time FROM downloads WHERE name = ?", new String[] { packageName });
		try { return cursor.moveToNext() ? cursor.getLong(0) : 0; }
		finally { cursor.close(); }
	}
	
	private synchronized String getDownloadResult(String packageName)
	{
		Cursor cursor = database.query("SELECT download_result FROM downloads WHERE name = ?", new String[] { packageName });
		try { return cursor.moveToNext() ? cursor.getString(0) : ""; }
		finally { cursor.close(); }
	}
	
	private synchronized void cleanupDatabase()
	{
		List<String> packageNames = new ArrayList<String>();
		
		Cursor cursor = database.query("SELECT name, version, location FROM downloads ORDER BY name");
		try
		{
			while (cursor.moveToNext())
			{
				String oldName = cursor.getString(0);
				int oldVersion = cursor.getInt(1);
				String oldLocation = cursor.getString(2);
				
				for (PackageSetting packageSetting : packageSource.getPackages()) {
					if (!oldName.equals(packageSetting.getName()))
						continue;
					if (oldVersion != packageSetting.getVersion())
						continue;
					if (!oldLocation.equals(packageSetting.getLocation()))
						continue;
					oldName = null;
					break;
				}
					
				if (oldName != null) { packageNames.add(oldName); }
			}
		}
		finally { cursor.close(); }
		
		for (String oldName : packageNames) {
			database.execute("DELETE FROM downloads WHERE name = ?", oldName);
		}
	}

	private synchronized void showNotification(boolean disable)
	{
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(StringResources.app_name);
		String message = context.getString(StringResources.installer_title);
		
		Intent intent = new Intent(context, InstallerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
		Notification notif = new Notification();
		notif.icon = DrawableResources.icon_notify;
		notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
		
		if (!disable) { notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS; }
		
		notif.tickerText = message;
		notif.setLatestEventInfo(context, title, message, pendingIntent);
		
		nm.notify("installer", 1, notif);
	}
	
	private synchronized void cancelNotification()
	{
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel("installer", 1);
	}
	
	@Override
	public synchronized void onDownloadFinished(DownloadTask task)
	{
		if (task != downloadTask) { return; }
		downloadTask = null;
		
		DownloadState state = task.getState();
		Exception error = state.getError();
		PackageSetting packageSetting = (PackageSetting) state.getResult();

		if (error == null)
		{
			File downloadFile = new File(state.getFilePath());
			File destFile = getPackageFile(packageSetting.getName(), packageSetting.getVersion());
			if (!downloadFile.renameTo(destFile)) { error = new IOException("Cannot Rename File"); }
		}
		
		if (error == null) {
			log(3, "Download succeeded: " + packageSetting.getName());
		} else {
			log(2, "Download failed: " + packageSetting.getName() + " - " + error.toString());
		}
		
		String downloadResult = error != null ? "Failure: " + error.toString() : "Success";
		
		database.execute("INSERT OR REPLACE INTO downloads (name, version, location, download_time, " +
			"download_result) VALUES (?, ?, ?, ?, ?)", packageSetting.getName(),
			packageSetting.getVersion(), packageSetting.getLocation(), System.currentTimeMillis(), downloadResult);
		
		if (error == null) { broadcastUpdate(false); } else { startNextDownload(); }
	}
	
	final synchronized void startNextDownload()
	{
		final String ACTION_DOWNLOAD = "com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD";
		
		cancelAlarm(ACTION_DOWNLOAD);
		if (receiver == null) { return; }
		if (downloadTask != null) { return; }
		
		cleanStaleFiles(getDownloadsDir());

		PackageSetting nextDownload = null;
		long nextDownloadTime = 0;
		long currentTime = System.currentTimeMillis();
		
		PackageManager packageManager = context.getPackageManager();
		
		for (PackageSetting packageSetting : packageSource.getPackages())
		{
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageSetting.getName(), 0);
				
				if (packageInfo.versionCode >= packageSetting.getVersion()) { continue; }
			}
			catch (Exception e) { }
			
			if (getPackageFile(packageSetting.getName(), packageSetting.getVersion()).exists()) { continue; }
			
			long downloadTime = getDownloadTime(packageSetting.getName());
			if (downloadTime <= 0) { downloadTime = currentTime; }
			else if (getDownloadResult(packageSetting.getName()).length() > 0) {
				// Already attempted: wait the retry interval before trying again
				downloadTime += packageSource.getDownloadOption().getDelayMillis();
			}
			
			if (nextDownloadTime == 0 || downloadTime < nextDownloadTime) {
				nextDownload = packageSetting;
				nextDownloadTime = downloadTime;
			}
		}
		
		if (nextDownload == null) { return; }
		
		if (nextDownloadTime > currentTime)
		{
			scheduleAlarm(ACTION_DOWNLOAD, nextDownloadTime);
			return;
		}
		
		database.execute("INSERT OR REPLACE INTO downloads (name, version, location, download_time, " +
			"download_result) VALUES (?, ?, ?, ?, ?)", nextDownload.getName(),
			nextDownload.getVersion(), nextDownload.getLocation(), currentTime, "");
		
		String fromUri = nextDownload.getLocation();
		String toPath = getDownloadFile(nextDownload.getName(), nextDownload.getVersion()).getAbsolutePath();
		
		downloadTask = new DownloadTask(host, this);
		downloadTask.start(fromUri, toPath, nextDownload);
		
		log(3, "Starting download: " + nextDownload.getName());
	}
	
	private synchronized ArrayList<PackageInfo> collectPackages()
	{
		ArrayList<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
		if (receiver == null) { return packageInfos; }
		
		cleanStaleFiles(getPackagesDir());
		
		File[] files = getPackagesDir().listFiles();
		if (files == null || files.length == 0) { return packageInfos; }

		PackageManager packageManager = context.getPackageManager();
		DeviceAdmin deviceAdmin = new DeviceAdmin(context);
		if (!deviceAdmin.isAdminActive()) { deviceAdmin = null; }
		
		for (File file : files)
		{
			String fileName = file.getAbsolutePath();

			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(fileName, 0);
			if (packageInfo == null || packageInfo.applicationInfo == null)
			{
				log(2, "Invalid package: " + file.getName());
				file.delete();
				continue;
			}
			
			try {
				PackageInfo oldInfo = packageManager.getPackageInfo(packageInfo.packageName, 0);
				
				if (oldInfo.versionCode >= packageInfo.versionCode)
				{
					log(3, "Package installed: " + packageInfo.packageName);
					file.delete();
					continue;
				}
			}
			catch (Exception e) { }
			
			if (deviceAdmin != null)
			{
				log(3, "Attempting silent install: " + packageInfo.packageName);
				if (deviceAdmin.getApplicationPolicy().installApplication(fileName))
				{
					log(3, "Silent install succeeded: " + packageInfo.packageName);
					file.delete();
					continue;
				}
				
				log(2, "Silent install failed: " + packageInfo.packageName);
			}

			packageInfo.applicationInfo.sourceDir = fileName;
			packageInfo.applicationInfo.publicSourceDir = fileName;
			
			packageInfos.add(packageInfo);
		}

		return packageInfos;
	}
	
	synchronized void broadcastUpdate(boolean disableNotify)
	{
		ArrayList<PackageInfo> packageInfos = collectPackages();
		
		if (packageInfos.size() > 0) { showNotification(disableNotify); }
		else { cancelNotification(); }
		
		final String ACTION_UPDATE = "com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE";
		
		Intent intent = new Intent(ACTION_UPDATE);
		intent.putParcelableArrayListExtra("packages", packageInfos);
		context.sendBroadcast(intent);
		
		startNextDownload();
	}
	
	public PackageInstaller(ServerHost host, PluginSettings packageSource)
	{
		if (host == null) { throw new NullPointerException(); }
		if (packageSource == null) { throw new NullPointerException(); }

		this.host = host;
		this.packageSource = packageSource;
		
		context = host.getContext();

		database = InstallerDatabase.getInstance(context);
		cleanupDatabase();
	}
	
	public synchronized void start()
	{
		stop();

		receiver = new InstallerReceiver(this);
		broadcastUpdate(packageSource.getString("_start_type").equals("soft"));
	}
	
	public synchronized void stop()
	{
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		
		if (receiver != null) {
			receiver.dispose();
			receiver = null;			
		}
		
		broadcastUpdate(true);
	}
	
	public synchronized NamedList getInstallerStatus()
	{
		PackageManager packageManager = context.getPackageManager();
		
		NamedList packages = new NamedList();
		
		for (PackageSetting packageSetting : packageSource.getPackages())
		{
			String installedVersion = "";
			
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageSetting.getName(), 0);
				installedVersion = Integer.toString(packageInfo.versionCode);
			} catch (Exception e) { }
			
			NamedList subItem = new NamedList();
			subItem.add(packageSetting.getName(), "PackageName");
			subItem.add(Integer.toString(packageSetting.getVersion()), "PackageVersion");
			subItem.add(packageSetting.getLocation(), "PackageLocation");
			subItem.add(installedVersion, "InstalledVersion");
			subItem.add(new Date(getDownloadTime(packageSetting.getName())), "DownloadTime");
			subItem.add(getDownloadResult(packageSetting.getName()), "DownloadResult");
			
			packages.add(subItem, "InstallerPackage");
		}
		
		NamedList status = new NamedList();
		status.add(packages, "Packages");
		
		return status;
	}
}
