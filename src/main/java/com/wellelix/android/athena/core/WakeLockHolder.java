package com.wellelix.android.athena.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Convenience class for holding power locks on the device.
 */
public final class WakeLockHolder
{
	private PowerManager.WakeLock wakeLock = null;


	// ---------------------- CONSTRUCTION & INITIALIZATION ----------------------

	/**
	 * Creates a new instance of this object with a WakeLock of the specified
	 * type; only type 1 (partial wake lock) is supported.
	 *
	 * @param context that may not be null
	 * @param type
	 */
	private WakeLockHolder(Context context, int type, String title)
	{
		// Only type 1 maps to a lock. Any other type throws IllegalArgumentException before a
		// PowerManager is looked up.
		switch (type)
		{
		case PowerManager.PARTIAL_WAKE_LOCK:
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, title);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}


	// ---------------------- ACQUISITION & RELEASE (PSEUDO-PUBLIC API) ----------------------  

	/**
	 * Acquires a new WakeLock of the per the supplied arguments.
	 *
	 * @param context that may not be null
	 * @param type
	 * @param title
	 * 
	 * @return new instance
	 */
	public static WakeLockHolder acquire(Context context, int type, String title)
	{
		WakeLockHolder inst = new WakeLockHolder(context, type, title);
		// Held without a timeout until release() is called.
		inst.wakeLock.acquire();

		return inst;
	}

	/**
	 * Acquires a new WakeLock of the per the supplied arguments, and automatically
	 * releases it after a specified timeout.
	 *
	 * @param context that may not be null
	 * @param type
	 * @param title
	 * 
	 * @return new instance
	 */
	public static WakeLockHolder acquireWithTimeout(Context context, int type, String title, long timeoutMillis)
	{
		WakeLockHolder inst = new WakeLockHolder(context, type, title);
		// The platform releases this lock on its own after timeoutMillis.
		inst.wakeLock.acquire(timeoutMillis);

		return inst;
	}

	/**
	 * Releases a previously acquired WakeLock.  This method is a NO OP if it
	 * has already been called.
	 */
	public void release()
	{
		// Nulling the field makes a second release() a no-op. A holder cannot be reacquired;
		// acquire a new one instead.
		synchronized (this) {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
