/*
 * Plain stand-in for the device vendor's enterprise API: the on/off restrictions of
 * RestrictionPolicy. Every feature is allowed until set; each query reads back what its setter
 * set. The boolean argument of some queries (show a message to the user) changes nothing here.
 */
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
	private final Map<String, Boolean> allowed = new HashMap<>();

	RestrictionPolicy() {
	}

	/**
	 * Only records the flag in this map and always returns true, so no feature on the device is
	 * switched off, whereas the vendor's RestrictionPolicy applies each restriction to the device
	 * itself.
	 */
	private synchronized boolean set(String feature, boolean allow) {
		allowed.put(feature, allow);
		return true;
	}

	private synchronized boolean get(String feature) {
		Boolean allow = allowed.get(feature);
		return allow == null || allow;
	}

	public boolean setAllowNonMarketApps(boolean allow) { return set("nonMarketApps", allow); }
	public boolean isNonMarketAppAllowed() { return get("nonMarketApps"); }
	public boolean setUsbDebuggingEnabled(boolean enable) { return set("usbDebugging", enable); }
	public boolean isUsbDebuggingEnabled() { return get("usbDebugging"); }
	public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("usbMediaPlayer", enable); }
	public boolean isUsbMediaPlayerAvailable(boolean showMsg) { return get("usbMediaPlayer"); }
	public boolean setUsbMassStorage(boolean enable) { return set("usbMassStorage", enable); }
	public boolean isUsbMassStorageEnabled(boolean showMsg) { return get("usbMassStorage"); }
	public boolean allowVpn(boolean allow) { return set("vpn", allow); }
	public boolean isVpnAllowed() { return get("vpn"); }
	public boolean allowWallpaperChange(boolean allow) { return set("wallpaperChange", allow); }
	public boolean isWallpaperChangeAllowed() { return get("wallpaperChange"); }
	public boolean allowWiFi(boolean allow) { return set("wifi", allow); }
	public boolean isWiFiEnabled(boolean showMsg) { return get("wifi"); }
	public boolean setBackgroundData(boolean enable) { return set("backgroundData", enable); }
	public boolean isBackgroundDataEnabled() { return get("backgroundData"); }
	public boolean setBackup(boolean enable) { return set("backup", enable); }
	public boolean isBackupAllowed(boolean showMsg) { return get("backup"); }
	public boolean allowBluetooth(boolean allow) { return set("bluetooth", allow); }
	public boolean isBluetoothEnabled(boolean showMsg) { return get("bluetooth"); }
	public boolean setCameraState(boolean enable) { return set("camera", enable); }
	public boolean isCameraEnabled(boolean showMsg) { return get("camera"); }
	public boolean setCellularData(boolean enable) { return set("cellularData", enable); }
	public boolean isCellularDataAllowed() { return get("cellularData"); }
	public boolean setClipboardEnabled(boolean enable) { return set("clipboard", enable); }
	public boolean isClipboardAllowed(boolean showMsg) { return get("clipboard"); }
	public boolean allowGoogleCrashReport(boolean allow) { return set("googleCrashReport", allow); }
	public boolean isGoogleCrashReportAllowed() { return get("googleCrashReport"); }
	public boolean allowFactoryReset(boolean allow) { return set("factoryReset", allow); }
	public boolean isFactoryResetAllowed() { return get("factoryReset"); }
	public boolean setHomeKeyState(boolean enable) { return set("homeKey", enable); }
	public boolean isHomeKeyEnabled() { return get("homeKey"); }
	public boolean setMicrophoneState(boolean enable) { return set("microphone", enable); }
	public boolean isMicrophoneEnabled(boolean showMsg) { return get("microphone"); }
	public boolean setMockLocation(boolean enable) { return set("mockLocation", enable); }
	public boolean isMockLocationEnabled() { return get("mockLocation"); }
	public boolean setEnableNFC(boolean enable) { return set("nfc", enable); }
	public boolean isNFCEnabled() { return get("nfc"); }
	public boolean allowOTAUpgrade(boolean allow) { return set("otaUpgrade", allow); }
	public boolean isOTAUpgradeAllowed() { return get("otaUpgrade"); }
	public boolean allowPowerOff(boolean allow) { return set("powerOff", allow); }
	public boolean isPowerOffAllowed() { return get("powerOff"); }
	public boolean setScreenCapture(boolean enable) { return set("screenCapture", enable); }
	public boolean isScreenCaptureEnabled(boolean showMsg) { return get("screenCapture"); }
	public boolean allowSDCardWrite(boolean allow) { return set("sdCardWrite", allow); }
	public boolean isSDCardWriteAllowed() { return get("sdCardWrite"); }
	public boolean allowSettingsChanges(boolean allow) { return set("settingsChanges", allow); }
	public boolean isSettingsChangesAllowed(boolean showMsg) { return get("settingsChanges"); }
	public boolean allowStatusBarExpansion(boolean allow) { return set("statusBarExpansion", allow); }
	public boolean isStatusBarExpansionAllowed() { return get("statusBarExpansion"); }
	public boolean setTethering(boolean enable) { return set("tethering", enable); }
	public boolean isTetheringEnabled() { return get("tethering"); }
	public boolean setBluetoothTethering(boolean enable) { return set("bluetoothTethering", enable); }
	public boolean isBluetoothTetheringEnabled() { return get("bluetoothTethering"); }
	public boolean setUsbTethering(boolean enable) { return set("usbTethering", enable); }
	public boolean isUsbTetheringEnabled() { return get("usbTethering"); }
	public boolean setWifiTethering(boolean enable) { return set("wifiTethering", enable); }
	public boolean isWifiTetheringEnabled() { return get("wifiTethering"); }
}
