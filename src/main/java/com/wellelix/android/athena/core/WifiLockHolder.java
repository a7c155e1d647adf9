package com.wellelix.android.athena.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;

/**
 * Convenience class for holding wifi locks on the device.
 */
public final class WifiLockHolder
{
	private WifiManager.WifiLock wifiLock = null;


	// ---------------------- CONSTRUCTION & INITIALIZATION ----------------------

	/**
	 * Creates a new instance of this object with a WifiLock, preferring the
	 * high performance mode when the platform offers it.
	 *
	 * @param context that may not be null
	 * @param title
	 */
	private WifiLockHolder(Context context, String title)
	{
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int lockType = WifiManager.WIFI_MODE_FULL;

		try {
			// Looked up by reflection so the code still runs where the constant does not exist.
			// getInt(null) reads it as a static field.
			Field field = mgr.getClass().getField("WIFI_MODE_FULL_HIGH_PERF");
			lockType = field.getInt(null);
		}
		catch (Exception e) {
			// Swallow.  Fall back to WIFI_MODE_FULL.
		}

		// lockType is WIFI_MODE_FULL unless the lookup succeeded.
		this.wifiLock = mgr.createWifiLock(lockType, title);
	}


	// ---------------------- ACQUISITION & RELEASE (PSEUDO-PUBLIC API) ----------------------  

	/**
	 * Acquires a new WifiLock of the per the supplied arguments.
	 *
	 * @param context that may not be null
	 * @param title description of lock
	 * 
	 * @return new instance
	 */
	public static WifiLockHolder acquire(Context context, String title)
	{
		WifiLockHolder inst = new WifiLockHolder(context, title);
		// Held until release() is called.
		inst.wifiLock.acquire();

		return inst;
	}

	/**
	 * Releases a previously acquired WifiLock.  This method is a NO OP if it
	 * has already been called.
	 */
	public void release()
	{
		// Nulling the field makes a second release() a no-op.
		synchronized (this) {
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
		}
	}

}
