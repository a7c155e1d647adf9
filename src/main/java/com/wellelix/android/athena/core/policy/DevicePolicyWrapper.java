/*
 * Exposes device restrictions as boolean getters and setters that call two policy objects through
 * reflection, looking each target method up by its exact name. The constructor pulls both objects
 * from a supplied device-policy object and stores them once; nothing replaces them later. The four
 * roaming pairs go to the roaming policy, and every other pair goes to the restriction policy.
 * Each method catches any Exception, prints its stack trace and falls back to a default: getters
 * report true and restriction setters report false. Roaming setters instead report true only when
 * the invoked method returns null, as it does for a void target.
 */
package com.wellelix.android.athena.core.policy;

/**
 * Final, with a package-private constructor, so instances come only from code in this package,
 * each bound to one device-policy object.
 */
public final class DevicePolicyWrapper {

	/**
	 * Result of getRestrictionPolicy. If that lookup failed it stays null, and each restriction
	 * method then throws NullPointerException inside its own try and returns its default.
	 */
	private Object restrictionPolicy = null;
	/**
	 * Result of getRoamingPolicy, read only by the roaming getters and setters. A null here is
	 * handled the same way as for the restriction policy.
	 */
	private Object roamingPolicy = null;

	/**
	 * A null devicePolicy makes both lookups throw, which leaves both fields null instead of
	 * failing construction.
	 */
	DevicePolicyWrapper(Object devicePolicy) {
		try {
			// getMethod finds public methods only, inherited ones included; a missing one throws
			// NoSuchMethodException, which is caught below.
			restrictionPolicy = devicePolicy.getClass()
					.getMethod("getRestrictionPolicy").invoke(devicePolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A separate try, so a failed restriction lookup does not stop the roaming policy from
		// being fetched, and the other way round.
		try {
			roamingPolicy = devicePolicy.getClass().getMethod("getRoamingPolicy")
					.invoke(devicePolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isNonMarketAppAllowed() {
		// Getters start at true, so a state that cannot be read is reported as allowed.
		boolean isNonMarketAppAllowed = true;
		try {
			// invoke wraps anything the target throws in InvocationTargetException. A null result
			// throws NullPointerException when unboxed, before the assignment, so the true default
			// stays.
			isNonMarketAppAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isNonMarketAppAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNonMarketAppAllowed;
	}

	public boolean setNonMarketAppAllowed(boolean isAllowed) {
		// Setters start at false, so a failed call reads as not applied; otherwise the target's
		// own Boolean result is returned.
		boolean value = false;
		try {
			// Wrapper and target names differ (setAllowNonMarketApps here). The parameter must be
			// given as boolean.class, because Boolean.class would not match a primitive boolean
			// parameter.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setAllowNonMarketApps", boolean.class)
					.invoke(restrictionPolicy, isAllowed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isUsbDebuggingEnabled() {
		boolean isUsbDebuggingEnabled = true;
		try {
			// Uses the no-argument form, while some getters below pass a boolean; each lookup must
			// match the target's real signature.
			isUsbDebuggingEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isUsbDebuggingEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUsbDebuggingEnabled;
	}

	public boolean setUsbDebuggingEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// invoke takes Object arguments, so isEnabled is boxed here and unboxed by reflection
			// into the boolean parameter.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setUsbDebuggingEnabled", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isUsbMediaPlayerAvailable() {
		boolean isEnabled = true;
		try {
			// Looks up the overload that takes one boolean and passes false. If the target has
			// only a no-argument form, NoSuchMethodException is caught and true is returned.
			isEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isUsbMediaPlayerAvailable", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabled;
	}

	public boolean setUsbMediaPlayerAvailability(boolean isEnabled) {
		boolean value = false;
		try {
			// The returned flag is whatever the target reports; the wrapper does not read the
			// state back afterwards.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setUsbMediaPlayerAvailability", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isUsbMassStorageEnabled() {
		boolean isEnabled = true;
		try {
			// Another getter that passes false to a one-boolean overload rather than calling a
			// no-argument form.
			isEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isUsbMassStorageEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabled;
	}

	public boolean setUsbMassStorageEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// The target is setUsbMassStorage. A mistyped name here shows up only as a false
			// return and a printed stack trace.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setUsbMassStorage", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isVpnAllowed() {
		boolean isVpnAllowed = true;
		try {
			isVpnAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isVpnAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isVpnAllowed;
	}

	/**
	 * Maps onto allowVpn, passing isVPNEnabled unchanged.
	 */
	public boolean setVpnAllowed(boolean isVPNEnabled) {
		boolean value = false;
		try {
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowVpn", boolean.class)
					.invoke(restrictionPolicy, isVPNEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isWallpaperChangeAllowed() {
		boolean isWallpaperChangeAllowed = true;
		try {
			// Example: with restrictionPolicy null, getClass throws NullPointerException, the
			// catch prints it, and this returns true.
			isWallpaperChangeAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isWallpaperChangeAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWallpaperChangeAllowed;
	}

	public boolean setWallpaperChangeAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto allowWallpaperChange, so the setter's name and the target's name share no
			// prefix.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowWallpaperChange", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isWiFiEnabled() {
		boolean isWiFiEnabled = true;
		try {
			// Passes false to the one-boolean isWiFiEnabled overload.
			isWiFiEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isWiFiEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWiFiEnabled;
	}

	public boolean setWiFiEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Writes through allowWiFi while the state is read through isWiFiEnabled, so the two
			// lookups can fail independently.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowWiFi", boolean.class).invoke(restrictionPolicy,
							isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isBackgroundDataEnabled() {
		boolean isBackgroundDataEnabled = true;
		try {
			// No argument here, unlike the Wi-Fi, Bluetooth and camera getters around it.
			isBackgroundDataEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isBackgroundDataEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBackgroundDataEnabled;
	}

	public boolean setBackgroundDataEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setBackgroundData, without the Enabled suffix the wrapper uses.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setBackgroundData", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isBackupAllowed() {
		boolean isBackupAllowed = true;
		try {
			// Passes false to a one-boolean overload, as isWiFiEnabled does.
			isBackupAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isBackupAllowed", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBackupAllowed;
	}

	public boolean setBackupAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setBackup, while the getter is isBackupAllowed.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setBackup", boolean.class).invoke(restrictionPolicy,
							isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isBluetoothEnabled() {
		boolean isBluetoothEnabled = true;
		try {
			// One-boolean overload with false, matching the camera and microphone getters.
			isBluetoothEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isBluetoothEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBluetoothEnabled;
	}

	public boolean setBluetoothEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto allowBluetooth.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowBluetooth", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isCameraEnabled() {
		boolean isCameraEnabled = true;
		try {
			// One-boolean overload with false passed.
			isCameraEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isCameraEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCameraEnabled;
	}

	public boolean setCameraEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setCameraState.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setCameraState", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Named isCellularDataAllowed, while its setter is setCellularDataEnabled; both use the
	 * restriction policy.
	 */
	public boolean isCellularDataAllowed() {
		boolean isCellularDataAllowed = true;
		try {
			isCellularDataAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isCellularDataAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCellularDataAllowed;
	}

	public boolean setCellularDataEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setCellularData.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setCellularData", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isClipboardAllowed() {
		boolean isClipboardAllowed = true;
		try {
			// One-boolean overload, false passed.
			isClipboardAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isClipboardAllowed", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isClipboardAllowed;
	}

	public boolean setClipboardAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setClipboardEnabled, although the wrapper is named setClipboardAllowed.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setClipboardEnabled", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isGoogleCrashReportAllowed() {
		boolean isGoogleCrashReportAllowed = true;
		try {
			isGoogleCrashReportAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isGoogleCrashReportAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isGoogleCrashReportAllowed;
	}

	public boolean setGoogleCrashReportAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto allowGoogleCrashReport.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowGoogleCrashReport", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isFactoryResetAllowed() {
		boolean isFactoryResetAllowed = true;
		try {
			// A failed read returns true here, not a cached or last-set value; this class keeps no
			// state beyond the two policy objects.
			isFactoryResetAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isFactoryResetAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFactoryResetAllowed;
	}

	public boolean setFactoryResetAllowed(boolean isAllowed) {
		boolean value = false;
		try {
			// Maps onto allowFactoryReset.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowFactoryReset", boolean.class)
					.invoke(restrictionPolicy, isAllowed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isHomeKeyEnabled() {
		boolean isHomeKeyEnabled = true;
		try {
			isHomeKeyEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isHomeKeyEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isHomeKeyEnabled;
	}

	public boolean setHomeKeyEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setHomeKeyState.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setHomeKeyState", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isMicrophoneEnabled() {
		boolean isMicrophoneEnabled = true;
		try {
			// One-boolean overload with false.
			isMicrophoneEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isMicrophoneEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMicrophoneEnabled;
	}

	public boolean setMicrophoneEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setMicrophoneState.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setMicrophoneState", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isMockLocationEnabled() {
		boolean isMockLocationEnabled = true;
		try {
			isMockLocationEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isMockLocationEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMockLocationEnabled;
	}

	public boolean setMockLocationEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setMockLocation.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setMockLocation", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isNFCEnabled() {
		boolean isNFCEnabled = true;
		try {
			isNFCEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isNFCEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNFCEnabled;
	}

	public boolean setNFCEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setEnableNFC", boolean.class).invoke(restrictionPolicy,
							isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isOTAUpgradeAllowed() {
		boolean isOTAUpgradeAllowed = true;
		try {
			isOTAUpgradeAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isOTAUpgradeAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOTAUpgradeAllowed;
	}

	public boolean setOTAUpgradeAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto allowOTAUpgrade.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowOTAUpgrade", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isPowerOffAllowed() {
		boolean isPowerOffAllowed = true;
		try {
			isPowerOffAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isPowerOffAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPowerOffAllowed;
	}

	public boolean setPowerOffAllowed(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto allowPowerOff.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowPowerOff", boolean.class).invoke(restrictionPolicy,
							isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isRoamingDataEnabled() {
		boolean isRoamingDataEnabled = true;
		try {
			// Reads from roamingPolicy, not restrictionPolicy.
			isRoamingDataEnabled = (Boolean) roamingPolicy.getClass()
					.getMethod("isRoamingDataEnabled").invoke(roamingPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRoamingDataEnabled;
	}

	public boolean setRoamingDataEnabled(boolean isEnabled) {
		// Roaming setters start at true, unlike the restriction setters.
		boolean value = true;
		try {
			// Kept as Object and not cast to Boolean, because invoke returns null for a void
			// method.
			Object result = roamingPolicy.getClass()
					.getMethod("setRoamingData", boolean.class).invoke(roamingPolicy,
							isEnabled);
			// Worked case: a void setRoamingData gives null from invoke, so value stays true; any
			// non-null result sets it to false.
			if (result != null)
				value = false;
		} catch (Exception e) {
			e.printStackTrace();
			// Any caught exception, such as from a null roamingPolicy, turns the true default into
			// false.
			value = false;
		}
		return value;
	}

	public boolean isRoamingPushEnabled() {
		boolean isRoamingPushEnabled = true;
		try {
			isRoamingPushEnabled = (Boolean) roamingPolicy.getClass()
					.getMethod("isRoamingPushEnabled").invoke(roamingPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRoamingPushEnabled;
	}

	public boolean setRoamingPushEnabled(boolean isEnabled) {
		boolean value = true;
		try {
			// Same null-means-success rule as setRoamingDataEnabled, applied to setRoamingPush.
			Object result = roamingPolicy.getClass()
					.getMethod("setRoamingPush", boolean.class).invoke(roamingPolicy,
							isEnabled);
			if (result != null)
				value = false;
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}
		return value;
	}

	public boolean isRoamingSyncEnabled() {
		boolean isRoamingSyncEnabled = true;
		try {
			isRoamingSyncEnabled = (Boolean) roamingPolicy.getClass()
					.getMethod("isRoamingSyncEnabled").invoke(roamingPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRoamingSyncEnabled;
	}

	public boolean setRoamingSyncEnabled(boolean isEnabled) {
		boolean value = true;
		try {
			// Same null-means-success rule, applied to setRoamingSync.
			Object result = roamingPolicy.getClass()
					.getMethod("setRoamingSync", boolean.class).invoke(roamingPolicy,
							isEnabled);
			if (result != null)
				value = false;
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}
		return value;
	}

	public boolean isRoamingVoiceCallsEnabled() {
		boolean isRoamingVoiceCallsEnabled = true;
		try {
			isRoamingVoiceCallsEnabled = (Boolean) roamingPolicy.getClass()
					.getMethod("isRoamingVoiceCallsEnabled").invoke(roamingPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRoamingVoiceCallsEnabled;
	}

	public boolean setRoamingVoiceCallsEnabled(boolean isEnabled) {
		boolean value = true;
		try {
			// Same null-means-success rule, applied to setRoamingVoiceCalls.
			Object result = roamingPolicy.getClass()
					.getMethod("setRoamingVoiceCalls", boolean.class)
					.invoke(roamingPolicy, isEnabled);
			if (result != null)
				value = false;
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}
		return value;
	}

	public boolean isScreenCaptureEnabled() {
		boolean isScreenCaptureEnabled = true;
		try {
			// One-boolean overload, false passed.
			isScreenCaptureEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isScreenCaptureEnabled", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isScreenCaptureEnabled;
	}

	public boolean setScreenCaptureEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setScreenCapture.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setScreenCapture", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isSDCardWriteAllowed() {
		boolean isSDCardWriteAllowed = true;
		try {
			isSDCardWriteAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isSDCardWriteAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSDCardWriteAllowed;
	}

	public boolean setSDCardWriteAllowed(boolean isAllowed) {
		boolean value = false;
		try {
			// Maps onto allowSDCardWrite.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowSDCardWrite", boolean.class)
					.invoke(restrictionPolicy, isAllowed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isSettingsChangesAllowed() {
		boolean isSettingsChangesAllowed = true;
		try {
			// One-boolean overload, false passed.
			isSettingsChangesAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isSettingsChangesAllowed", boolean.class)
					.invoke(restrictionPolicy, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSettingsChangesAllowed;
	}

	public boolean setSettingsChangesAllowed(boolean isAllowed) {
		boolean value = false;
		try {
			// Maps onto allowSettingsChanges.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowSettingsChanges", boolean.class)
					.invoke(restrictionPolicy, isAllowed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isStatusBarExpansionAllowed() {
		boolean isStatusBarExpansionAllowed = true;
		try {
			isStatusBarExpansionAllowed = (Boolean) restrictionPolicy.getClass()
					.getMethod("isStatusBarExpansionAllowed").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isStatusBarExpansionAllowed;
	}

	public boolean setStatusBarExpansionAllowed(boolean isAllowed) {
		boolean value = false;
		try {
			// Maps onto allowStatusBarExpansion.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("allowStatusBarExpansion", boolean.class)
					.invoke(restrictionPolicy, isAllowed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isTetheringEnabled() {
		boolean isTetheringEnabled = true;
		try {
			// General tethering state. The Bluetooth, USB and Wi-Fi tethering pairs below are
			// separate calls, and none of them reads or sets this one here.
			isTetheringEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isTetheringEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTetheringEnabled;
	}

	public boolean setTetheringEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setTethering.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setTethering", boolean.class).invoke(restrictionPolicy,
							isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isBluetoothTetheringEnabled() {
		boolean isBluetoothTetheringEnabled = true;
		try {
			isBluetoothTetheringEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isBluetoothTetheringEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBluetoothTetheringEnabled;
	}

	public boolean setBluetoothTetheringEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setBluetoothTethering.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setBluetoothTethering", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isUsbTetheringEnabled() {
		boolean isUsbTetheringEnabled = true;
		try {
			isUsbTetheringEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isUsbTetheringEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUsbTetheringEnabled;
	}

	public boolean setUsbTetheringEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setUsbTethering.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setUsbTethering", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isWifiTetheringEnabled() {
		boolean isWifiTetheringEnabled = true;
		try {
			isWifiTetheringEnabled = (Boolean) restrictionPolicy.getClass()
					.getMethod("isWifiTetheringEnabled").invoke(restrictionPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWifiTetheringEnabled;
	}

	public boolean setWifiTetheringEnabled(boolean isEnabled) {
		boolean value = false;
		try {
			// Maps onto setWifiTethering. As with every restriction setter, a null Boolean result
			// fails unboxing and the method returns false.
			value = (Boolean) restrictionPolicy.getClass()
					.getMethod("setWifiTethering", boolean.class)
					.invoke(restrictionPolicy, isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
