/*
 * Plain stand-in for the device vendor's enterprise API: KioskMode, one per application (one
 * application is one device here). It keeps the blocked hardware keys, whether the task manager is
 * allowed and whether the system bar is hidden.
 */
package android.app.enterprise.kioskmode;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KioskMode {
	private static final Map<Context, KioskMode> devices = new WeakHashMap<>();

	private final Set<Integer> blockedKeys = new LinkedHashSet<>();
	private boolean taskManagerAllowed = true;
	private boolean systemBarHidden = false;

	private KioskMode() {
	}

	public static KioskMode getInstance(Context context) {
		synchronized (devices) {
			return devices.computeIfAbsent(context.getApplicationContext(), device -> new KioskMode());
		}
	}

	/** Allows or blocks the keys and returns the ones whose state it changed. */
	public synchronized List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
		// Only this set changes; unlike the vendor's kiosk mode, no hardware key on the device is
		// actually blocked or let through.
		List<Integer> changed = new ArrayList<>();
		for (Integer key : keys) {
			if (allow ? blockedKeys.remove(key) : blockedKeys.add(key)) changed.add(key);
		}
		return changed;
	}

	public synchronized List<Integer> getAllBlockedHardwareKeys() {
		return new ArrayList<>(blockedKeys);
	}

	public synchronized void allowTaskManager(boolean allow) {
		taskManagerAllowed = allow;
	}

	public synchronized boolean isTaskManagerAllowed() {
		return taskManagerAllowed;
	}

	public synchronized boolean hideSystemBar(boolean hide) {
		systemBarHidden = hide;
		return true;
	}

	public synchronized boolean isSystemBarHidden() {
		return systemBarHidden;
	}
}
