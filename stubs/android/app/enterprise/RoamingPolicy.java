/*
 * Plain stand-in for the device vendor's enterprise API: RoamingPolicy. Each roaming use is
 * enabled until set; the setters return nothing.
 */
package android.app.enterprise;

public class RoamingPolicy {
	private boolean data = true;
	private boolean push = true;
	private boolean sync = true;
	private boolean voiceCalls = true;

	RoamingPolicy() {
	}

	/**
	 * Only stores the flag; the vendor's policy changes the device's roaming itself.
	 */
	public synchronized void setRoamingData(boolean enable) { data = enable; }
	public synchronized boolean isRoamingDataEnabled() { return data; }
	public synchronized void setRoamingPush(boolean enable) { push = enable; }
	public synchronized boolean isRoamingPushEnabled() { return push; }
	public synchronized void setRoamingSync(boolean enable) { sync = enable; }
	public synchronized boolean isRoamingSyncEnabled() { return sync; }
	public synchronized void setRoamingVoiceCalls(boolean enable) { voiceCalls = enable; }
	public synchronized boolean isRoamingVoiceCallsEnabled() { return voiceCalls; }
}
