/*
 * Resolves a fixed set of boolean device flags from a PolicySettings source once, at construction,
 * and then exposes them through plain getters. Every flag starts as true. For each flag the
 * constructor reads the key formed by appending an "_allow_..." suffix to the given policy name.
 * An empty string keeps the default, and any other value goes through AppInfo.parseBoolean. A
 * value that fails aborts construction with an SdkException naming the full key, so a caller gets
 * either a fully resolved object or none. There are no setters, so the values never change after
 * construction.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class DeviceRestrictions {

	/**
	 * Kept from construction; the getters read only the fields resolved in the constructor, never
	 * the settings again.
	 */
	final PolicySettings settings;

	/**
	 * Every flag defaults to true, so a policy only needs to carry the keys it wants to set; a key
	 * whose value is empty keeps this default.
	 */
	private boolean allowBackgroundData = true;
	private boolean allowBackup = true;
	private boolean allowBluetooth = true;
	private boolean allowCamera = true;
	private boolean allowCellularData = true;
	private boolean allowClipboard = true;
	private boolean allowCrashReports = true;
	private boolean allowFactoryReset = true;
	private boolean allowHomeButton = true;
	private boolean allowMicrophone = true;
	private boolean allowMockLocation = true;
	private boolean allowNfc = true;
	private boolean allowOtaUpgrade = true;
	private boolean allowPowerOff = true;
	private boolean allowRoamingData = true;
	private boolean allowRoamingPush = true;
	private boolean allowRoamingSync = true;
	private boolean allowRoamingVoice = true;
	private boolean allowScreenCapture = true;
	private boolean allowSdcardWrite = true;
	private boolean allowSettingsChanges = true;
	private boolean allowStatusExpansion = true;
	private boolean allowTethering = true;
	private boolean allowTetheringBt = true;
	private boolean allowTetheringUsb = true;
	private boolean allowTetheringWifi = true;
	private boolean allowUnknownSources = true;
	private boolean allowUsbDebugging = true;
	private boolean allowUsbMedia = true;
	private boolean allowUsbStorage = true;
	private boolean allowVpn = true;
	private boolean allowWallpaperChange = true;
	/**
	 * There are thirty-three flags in all, and each has exactly one key, one read-and-parse block
	 * in the constructor and one getter.
	 */
	private boolean allowWifi = true;

	/**
	 * Package-private, so instances are created by code in this package. Keys are read one at a
	 * time in field order, and the first key that fails throws, so later keys are never read and
	 * the message names only the earliest bad key. Example: with policyName "kiosk", the camera
	 * flag comes from the key "kiosk_allow_camera".
	 */
	DeviceRestrictions(final PolicySettings settings, final String policyName) {
		this.settings = settings;

		// The try also covers the getString lookup, so an IllegalArgumentException from either the
		// lookup or the parse is reported the same way.
		try {
			final String allowBackgroundData = settings.getString(policyName + "_allow_background_data");
			// getString must not return null here: the resulting NullPointerException is not an
			// IllegalArgumentException and would escape uncaught. An empty result leaves
			// allowBackgroundData true, while a value that parseBoolean reads as false turns it
			// off.
			if (allowBackgroundData.length() > 0) {
				this.allowBackgroundData = AppInfo.parseBoolean(allowBackgroundData);
			}
		} catch (final IllegalArgumentException e) {
			// The caught exception is not chained, so only the key appears in the message, never
			// the rejected value or the parser's reason.
			throw new SdkException("Invalid Value: " + policyName + "_allow_background_data");
		}

		try {
			final String allowBackup = settings.getString(policyName + "_allow_backup");
			if (allowBackup.length() > 0) {
				this.allowBackup = AppInfo.parseBoolean(allowBackup);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_backup");
		}

		// Keys are built by plain concatenation, so policyName is used exactly as given; an empty
		// policyName yields bare keys such as "_allow_bluetooth".
		try {
			final String allowBluetooth = settings.getString(policyName + "_allow_bluetooth");
			if (allowBluetooth.length() > 0) {
				this.allowBluetooth = AppInfo.parseBoolean(allowBluetooth);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_bluetooth");
		}

		try {
			final String allowCamera = settings.getString(policyName + "_allow_camera");
			if (allowCamera.length() > 0) {
				this.allowCamera = AppInfo.parseBoolean(allowCamera);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_camera");
		}

		try {
			final String allowCellularData = settings.getString(policyName + "_allow_cellular_data");
			if (allowCellularData.length() > 0) {
				this.allowCellularData = AppInfo.parseBoolean(allowCellularData);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_cellular_data");
		}

		try {
			final String allowClipboard = settings.getString(policyName + "_allow_clipboard");
			if (allowClipboard.length() > 0) {
				this.allowClipboard = AppInfo.parseBoolean(allowClipboard);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_clipboard");
		}

		try {
			final String allowCrashReports = settings.getString(policyName + "_allow_crash_reports");
			if (allowCrashReports.length() > 0) {
				this.allowCrashReports = AppInfo.parseBoolean(allowCrashReports);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_crash_reports");
		}

		try {
			final String allowFactoryReset = settings.getString(policyName + "_allow_factory_reset");
			if (allowFactoryReset.length() > 0) {
				this.allowFactoryReset = AppInfo.parseBoolean(allowFactoryReset);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_factory_reset");
		}

		try {
			final String allowHomeButton = settings.getString(policyName + "_allow_home_button");
			if (allowHomeButton.length() > 0) {
				this.allowHomeButton = AppInfo.parseBoolean(allowHomeButton);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_home_button");
		}

		try {
			final String allowMicrophone = settings.getString(policyName + "_allow_microphone");
			if (allowMicrophone.length() > 0) {
				this.allowMicrophone = AppInfo.parseBoolean(allowMicrophone);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_microphone");
		}

		try {
			final String allowMockLocation = settings.getString(policyName + "_allow_mock_location");
			if (allowMockLocation.length() > 0) {
				this.allowMockLocation = AppInfo.parseBoolean(allowMockLocation);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_mock_location");
		}

		try {
			final String allowNfc = settings.getString(policyName + "_allow_nfc");
			if (allowNfc.length() > 0) {
				this.allowNfc = AppInfo.parseBoolean(allowNfc);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_nfc");
		}

		try {
			final String allowOtaUpgrade = settings.getString(policyName + "_allow_ota_upgrade");
			if (allowOtaUpgrade.length() > 0) {
				this.allowOtaUpgrade = AppInfo.parseBoolean(allowOtaUpgrade);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_ota_upgrade");
		}

		try {
			final String allowPowerOff = settings.getString(policyName + "_allow_power_off");
			if (allowPowerOff.length() > 0) {
				this.allowPowerOff = AppInfo.parseBoolean(allowPowerOff);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_power_off");
		}

		// The four roaming flags (data, push, sync, voice) are independent keys; none is checked
		// against allowCellularData or against the others, so roaming data can be false while
		// cellular data stays true.
		try {
			final String allowRoamingData = settings.getString(policyName + "_allow_roaming_data");
			if (allowRoamingData.length() > 0) {
				this.allowRoamingData = AppInfo.parseBoolean(allowRoamingData);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_roaming_data");
		}

		try {
			final String allowRoamingPush = settings.getString(policyName + "_allow_roaming_push");
			if (allowRoamingPush.length() > 0) {
				this.allowRoamingPush = AppInfo.parseBoolean(allowRoamingPush);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_roaming_push");
		}

		try {
			final String allowRoamingSync = settings.getString(policyName + "_allow_roaming_sync");
			if (allowRoamingSync.length() > 0) {
				this.allowRoamingSync = AppInfo.parseBoolean(allowRoamingSync);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_roaming_sync");
		}

		try {
			final String allowRoamingVoice = settings.getString(policyName + "_allow_roaming_voice");
			if (allowRoamingVoice.length() > 0) {
				this.allowRoamingVoice = AppInfo.parseBoolean(allowRoamingVoice);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_roaming_voice");
		}

		try {
			final String allowScreenCapture = settings.getString(policyName + "_allow_screen_capture");
			if (allowScreenCapture.length() > 0) {
				this.allowScreenCapture = AppInfo.parseBoolean(allowScreenCapture);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_screen_capture");
		}

		try {
			final String allowSdcardWrite = settings.getString(policyName + "_allow_sdcard_write");
			if (allowSdcardWrite.length() > 0) {
				this.allowSdcardWrite = AppInfo.parseBoolean(allowSdcardWrite);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_sdcard_write");
		}

		// Adding a flag takes three matching edits: a field defaulting to true, a block here whose
		// key and error message spell the suffix identically, and a getter. If the key read and
		// the key named in the message differ, the message reports the wrong key.
		try {
			final String allowSettingsChanges = settings.getString(policyName + "_allow_settings_changes");
			if (allowSettingsChanges.length() > 0) {
				this.allowSettingsChanges = AppInfo.parseBoolean(allowSettingsChanges);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_settings_changes");
		}

		try {
			final String allowStatusExpansion = settings.getString(policyName + "_allow_status_expansion");
			if (allowStatusExpansion.length() > 0) {
				this.allowStatusExpansion = AppInfo.parseBoolean(allowStatusExpansion);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_status_expansion");
		}

		// The general tethering flag and the Bluetooth, USB and Wi-Fi tethering flags are separate
		// keys and are not combined here. With tethering set to false and tethering_wifi left
		// empty, getAllowTetheringWifi() still returns true.
		try {
			final String allowTethering = settings.getString(policyName + "_allow_tethering");
			if (allowTethering.length() > 0) {
				this.allowTethering = AppInfo.parseBoolean(allowTethering);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_tethering");
		}

		try {
			final String allowTetheringBt = settings.getString(policyName + "_allow_tethering_bt");
			if (allowTetheringBt.length() > 0) {
				this.allowTetheringBt = AppInfo.parseBoolean(allowTetheringBt);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_tethering_bt");
		}

		try {
			final String allowTetheringUsb = settings.getString(policyName + "_allow_tethering_usb");
			if (allowTetheringUsb.length() > 0) {
				this.allowTetheringUsb = AppInfo.parseBoolean(allowTetheringUsb);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_tethering_usb");
		}

		try {
			final String allowTetheringWifi = settings.getString(policyName + "_allow_tethering_wifi");
			if (allowTetheringWifi.length() > 0) {
				this.allowTetheringWifi = AppInfo.parseBoolean(allowTetheringWifi);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_tethering_wifi");
		}

		try {
			final String allowUnknownSources = settings.getString(policyName + "_allow_unknown_sources");
			if (allowUnknownSources.length() > 0) {
				this.allowUnknownSources = AppInfo.parseBoolean(allowUnknownSources);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_unknown_sources");
		}

		// The debugging, media and storage USB flags are read independently, with no ordering or
		// dependency between them.
		try {
			final String allowUsbDebugging = settings.getString(policyName + "_allow_usb_debugging");
			if (allowUsbDebugging.length() > 0) {
				this.allowUsbDebugging = AppInfo.parseBoolean(allowUsbDebugging);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_usb_debugging");
		}

		try {
			final String allowUsbMedia = settings.getString(policyName + "_allow_usb_media");
			if (allowUsbMedia.length() > 0) {
				this.allowUsbMedia = AppInfo.parseBoolean(allowUsbMedia);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_usb_media");
		}

		try {
			final String allowUsbStorage = settings.getString(policyName + "_allow_usb_storage");
			if (allowUsbStorage.length() > 0) {
				this.allowUsbStorage = AppInfo.parseBoolean(allowUsbStorage);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_usb_storage");
		}

		try {
			// This flag is a standalone boolean; nothing here checks it against any VpnProfile
			// built from the same settings.
			final String allowVpn = settings.getString(policyName + "_allow_vpn");
			if (allowVpn.length() > 0) {
				this.allowVpn = AppInfo.parseBoolean(allowVpn);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_vpn");
		}

		try {
			final String allowWallpaperChange = settings.getString(policyName + "_allow_wallpaper_change");
			if (allowWallpaperChange.length() > 0) {
				this.allowWallpaperChange = AppInfo.parseBoolean(allowWallpaperChange);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_wallpaper_change");
		}

		// This is the last key read. Getting past this block means every key was either empty or
		// parsed, so every field now holds its final value.
		try {
			final String allowWifi = settings.getString(policyName + "_allow_wifi");
			if (allowWifi.length() > 0) {
				this.allowWifi = AppInfo.parseBoolean(allowWifi);
			}
		} catch (final IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + policyName + "_allow_wifi");
		}
	}

	/**
	 * Each getter returns the value fixed in the constructor; it does no lookup and cannot throw,
	 * and repeated calls return the same result.
	 */
	public boolean getAllowBackgroundData() {
		return allowBackgroundData;
	}

	public boolean getAllowBackup() {
		return allowBackup;
	}

	public boolean getAllowBluetooth() {
		return allowBluetooth;
	}

	public boolean getAllowCamera() {
		return allowCamera;
	}

	public boolean getAllowCellularData() {
		return allowCellularData;
	}

	public boolean getAllowClipboard() {
		return allowClipboard;
	}

	public boolean getAllowCrashReports() {
		return allowCrashReports;
	}

	public boolean getAllowFactoryReset() {
		return allowFactoryReset;
	}

	public boolean getAllowHomeButton() {
		return allowHomeButton;
	}

	public boolean getAllowMicrophone() {
		return allowMicrophone;
	}

	public boolean getAllowMockLocation() {
		return allowMockLocation;
	}

	public boolean getAllowNfc() {
		return allowNfc;
	}

	public boolean getAllowOtaUpgrade() {
		return allowOtaUpgrade;
	}

	public boolean getAllowPowerOff() {
		return allowPowerOff;
	}

	public boolean getAllowRoamingData() {
		return allowRoamingData;
	}

	public boolean getAllowRoamingPush() {
		return allowRoamingPush;
	}

	public boolean getAllowRoamingSync() {
		return allowRoamingSync;
	}

	public boolean getAllowRoamingVoice() {
		return allowRoamingVoice;
	}

	public boolean getAllowScreenCapture() {
		return allowScreenCapture;
	}

	public boolean getAllowSdcardWrite() {
		return allowSdcardWrite;
	}

	public boolean getAllowSettingsChanges() {
		return allowSettingsChanges;
	}

	public boolean getAllowStatusExpansion() {
		return allowStatusExpansion;
	}

	/**
	 * Reflects only the general tethering key; the per-transport getters below are independent of
	 * it.
	 */
	public boolean getAllowTethering() {
		return allowTethering;
	}

	public boolean getAllowTetheringBt() {
		return allowTetheringBt;
	}

	public boolean getAllowTetheringUsb() {
		return allowTetheringUsb;
	}

	public boolean getAllowTetheringWifi() {
		return allowTetheringWifi;
	}

	public boolean getAllowUnknownSources() {
		return allowUnknownSources;
	}

	public boolean getAllowUsbDebugging() {
		return allowUsbDebugging;
	}

	public boolean getAllowUsbMedia() {
		return allowUsbMedia;
	}

	public boolean getAllowUsbStorage() {
		return allowUsbStorage;
	}

	public boolean getAllowVpn() {
		return allowVpn;
	}

	public boolean getAllowWallpaperChange() {
		return allowWallpaperChange;
	}

	/**
	 * Like every getter here, this returns true unless the policy's "_allow_wifi" key held a value
	 * that parsed to false.
	 */
	public boolean getAllowWifi() {
		return allowWifi;
	}
}
