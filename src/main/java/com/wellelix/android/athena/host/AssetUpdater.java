/*
 * Swaps a staged asset directory into place: when files/assets.new exists, the current
 * files/assets tree is deleted, the staged directory is renamed over it, and the enrollment
 * success time and app version are written to HostDatabase. A process-wide lock on an interned
 * string serializes callers so two swaps cannot interleave. It returns true only when a staged
 * directory was found.
 */
package com.wellelix.android.athena.host;

import android.content.Context;

import com.wellelix.android.athena.core.AppInfo;

import java.io.File;
import java.util.Date;

/*package*/ class AssetUpdater
{
// Perform Asset Update:
	public static boolean updateAssets(Context context)
	{
		if (context == null) throw new NullPointerException();
		
		File filesDir = context.getFilesDir();
		File assetDir = new File(filesDir, "assets");
		File updateDir = new File(filesDir, "assets.new");
		
		synchronized ("AssetUpdaterLock".intern())
		{
			boolean updated = false;
			if (updateDir.exists())
			{
				deleteRecursively(assetDir);
				renameFile(updateDir, assetDir);
				
				HostDatabase db = HostDatabase.getInstance(context);
				db.setProperty("enroll_success", AppInfo.formatDate(new Date()));
				db.setProperty("enroll_version", AppInfo.getVersionName(context));
				updated = true;
			}
			return updated;
		}
	}
	
// Delete File or Directory:
	private static boolean deleteRecursively(File entry)
	{
		if (entry == null) throw new NullPointerException();
		boolean ok = false;
		if (!entry.exists())
		{
			ok = true;
		}
		else
		{
			if (entry.isDirectory())
			{
				File[] children = entry.listFiles();
				// Children are removed depth-first, so each directory is already empty by the time
				// its own delete call runs.
				for (File child : children) deleteRecursively(child);
			}
			ok = entry.delete();
		}
		return ok;
	}
	
// Rename File:
	private static boolean renameFile(File in, File out)
	{
		if (in == null || out == null) throw new NullPointerException();
		return in.renameTo(out);
	}
}
