/*
 * Plain stand-in for the device vendor's enterprise API: the lock screen text of MiscPolicy.
 */
package android.app.enterprise;

public class MiscPolicy {
	private String lockScreenString = null;

	MiscPolicy() {
	}

	public synchronized boolean changeLockScreenString(String text) {
		lockScreenString = text;
		return true;
	}

	public synchronized String getCurrentLockScreenString() {
		return lockScreenString;
	}
}
