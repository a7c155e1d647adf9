package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Device policy settings read once from PolicySettings. Every list getter returns an unmodifiable
 * list, so a caller that tries to change one gets UnsupportedOperationException.
 */
public class DevicePolicy {
	final PolicySettings settings;

	private long applyInterval;
	private long[] retryIntervals;

	private boolean adminRemovable;
	private String lockScreenText;
	private List kioskModeShortcuts;
	private boolean disableTaskManager;
	
	private boolean hideStatusInterface;
	private List blockedHardwareKeys;
	
	private List appEnableBlacklist;
	private List appEnableWhitelist;
	private List appInstallBlacklist;
	private List appInstallWhitelist;
	private List appUninstallBlacklist;
	private List appUninstallWhitelist;
	
	/**
	 * Device policy configuration
	 * Each setting key is the given prefix followed by the suffix shown below.
	 * 
	 * <b>applyInterval:</b>
	 *     Initial apply interval in seconds, between 0 and 86400, kept in milliseconds (Long, default '0')
	 *     Setting Key: {prefix}_apply_interval
	 *     
	 * <b>retryIntervals:</b>
	 *     Retry intervals in seconds, each between 0 and 86400, kept in milliseconds (Long array, default '{ 0 }')
	 *     Setting Key: {prefix}_retry_interval (list)
	 *     
	 * <b>adminRemovable:</b>
	 *     Whether the admin package can be removed (Boolean, default 'true')
	 *     Setting Key: {prefix}_admin_removable
	 *         
	 * <b>lockScreenText:</b>
	 *     Customize lock screen text (String)
	 *     Setting Key: {prefix}_lock_screen_text
	 * 
	 * <b>kioskModeShortcuts:</b>
	 *     List of kiosk-mode shortcuts (String list)
	 *     Setting Key: {prefix}_kiosk_mode_shortcuts (list)
	 * 
	 * <b>disableTaskManager:</b>
	 *     Whether or not to disable task manager (Boolean, default 'false')
	 *     Setting Key: {prefix}_disable_task_manager
	 * 
	 * <b>hideStatusInterface:</b>
	 *     Whether or not to hide status bar (Boolean, default 'false')
	 *     Setting Key: {prefix}_hide_status_interface
	 * 
	 * <b>blockedHardwareKeys:</b>
	 *     Blocked hardware key codes (Integer list)
	 *     Setting Key: {prefix}_blocked_hardware_keys (list)
	 * 
	 * <b>appEnableBlacklist:</b>
	 *     Blacklisted apps enabling/launching (String list; package names)
	 *     Setting Key: {prefix}_app_enable_blacklist (list)
	 * 
	 * <b>appEnableWhitelist:</b>
	 *     Whitelisted apps enabling/launching (String list; package names)
	 *     Setting Key: {prefix}_app_enable_whitelist (list)
	 * 
	 * <b>appInstallBlacklist:</b>
	 *     Blacklisted apps installation (String list; package names)
	 *     Setting Key: {prefix}_app_install_blacklist (list)
	 * 
	 * <b>appInstallWhitelist:</b>
	 *     Whitelisted apps installation (String list; package names)
	 *     Setting Key: {prefix}_app_install_whitelist (list)
	 * 
	 * <b>appUninstallBlacklist:</b>
	 *     Blacklisted apps uninstallation (String list; package names)
	 *     Setting Key: {prefix}_app_uninstall_blacklist (list)
	 * 
	 * <b>appUninstallWhitelist:</b>
	 *     Whitelisted apps uninstallation (String list; package names)
	 *     Setting Key: {prefix}_app_uninstall_whitelist (list)
	 */
	DevicePolicy(PolicySettings settings, String prefix) {
		this.settings = settings;

		// Defaults kept when a setting is empty; the null retry array is always replaced before
		// the constructor returns.
		this.applyInterval = 0;
		this.retryIntervals = null;
		
		this.adminRemovable = true;
		this.lockScreenText = null;
		this.kioskModeShortcuts = null;
		this.disableTaskManager = false;
		
		this.hideStatusInterface = false;
		this.blockedHardwareKeys = null;
		
		this.appEnableBlacklist = null;
		this.appEnableWhitelist = null;
		this.appInstallBlacklist = null;
		this.appInstallWhitelist = null;
		this.appUninstallBlacklist = null;
		this.appUninstallWhitelist = null;

		try {
			String value = this.settings.getString(prefix + "_apply_interval");
			if (value.length() > 0) {
				this.applyInterval = AppInfo.toLong(value);
				// The range is checked in seconds before scaling, so the largest accepted value
				// 86400 becomes 86,400,000 milliseconds; checking after scaling would reject it.
				if (this.applyInterval < 0 || this.applyInterval > 86400)
					throw new NumberFormatException();
				this.applyInterval *= 1000;
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_apply_interval");
		}

		try {
			String value = this.settings.getString(prefix + "_retry_interval");
			// An empty setting becomes "0", which gives the one-element default { 0 }.
			if (value.length() <= 0)
				value = "0";
			String[] data = AppInfo.split(value);
			// A split with no entries is rejected, so the stored array always has at least one
			// element.
			if (data.length == 0)
				throw new NumberFormatException();
			this.retryIntervals = new long[data.length];
			for (int i = 0; i < data.length; i++) {
				this.retryIntervals[i] = AppInfo.toLong(data[i]);
				if (this.retryIntervals[i] < 0 || this.retryIntervals[i] > 86400)
					throw new NumberFormatException();
				// Each entry is checked and scaled on its own, e.g. "30" becomes 30000 ms; one bad
				// entry fails the whole setting.
				this.retryIntervals[i] *= 1000;
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_retry_interval");
		}

		try {
			String value = this.settings.getString(prefix + "_admin_removable");
			if (value.length() > 0)
				this.adminRemovable = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_admin_removable");
		}
		
		this.lockScreenText = this.settings.getString(prefix + "_lock_screen_text");
				
		// List settings have no empty check; whatever AppInfo.split returns for the value becomes
		// the list.
		String kioskModeShortcuts = this.settings.getString(prefix + "_kiosk_mode_shortcuts");
		String[] kioskModeShortcutsArr = AppInfo.split(kioskModeShortcuts);
		// Arrays.asList gives a fixed-size view backed by the array; the wrapper below makes it
		// read-only for callers.
		this.kioskModeShortcuts = Arrays.asList(kioskModeShortcutsArr);
		this.kioskModeShortcuts = Collections.unmodifiableList(this.kioskModeShortcuts);

		try {
			String value = this.settings.getString(prefix + "_disable_task_manager");
			if (value.length() > 0)
				this.disableTaskManager = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_disable_task_manager");
		}
		
		try {
			String value = this.settings.getString(prefix + "_hide_status_interface");
			if (value.length() > 0)
				this.hideStatusInterface = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_hide_status_interface");
		}
		
		// Built in a mutable ArrayList so parsed key codes can be added, then wrapped read-only
		// after the loop. A non-numeric entry aborts with SdkException naming the key.
		this.blockedHardwareKeys = new ArrayList();
		try {
			String value = this.settings.getString(prefix + "_blocked_hardware_keys");
			String[] data = AppInfo.split(value);
			for (int i = 0; i < data.length; i++)
				this.blockedHardwareKeys.add(AppInfo.toInt(data[i]));
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_blocked_hardware_keys");
		}
		this.blockedHardwareKeys = Collections.unmodifiableList(this.blockedHardwareKeys);
		
		String appEnableBlacklist = this.settings.getString(prefix + "_app_enable_blacklist");
		String[] appEnableBlacklistArr = AppInfo.split(appEnableBlacklist);
		this.appEnableBlacklist = Arrays.asList(appEnableBlacklistArr);
		this.appEnableBlacklist = Collections.unmodifiableList(this.appEnableBlacklist);

		String appEnableWhitelist = this.settings.getString(prefix + "_app_enable_whitelist");
		String[] appEnableWhitelistArr = AppInfo.split(appEnableWhitelist);
		this.appEnableWhitelist = Arrays.asList(appEnableWhitelistArr);
		this.appEnableWhitelist = Collections.unmodifiableList(this.appEnableWhitelist);

		String appInstallBlacklist = this.settings.getString(prefix + "_app_install_blacklist");
		String[] appInstallBlacklistArr = AppInfo.split(appInstallBlacklist);
		this.appInstallBlacklist = Arrays.asList(appInstallBlacklistArr);
		this.appInstallBlacklist = Collections.unmodifiableList(this.appInstallBlacklist);

		String appInstallWhitelist = this.settings.getString(prefix + "_app_install_whitelist");
		String[] appInstallWhitelistArr = AppInfo.split(appInstallWhitelist);
		this.appInstallWhitelist = Arrays.asList(appInstallWhitelistArr);
		this.appInstallWhitelist = Collections.unmodifiableList(this.appInstallWhitelist);
		
		String appUninstallBlacklist = this.settings.getString(prefix + "_app_uninstall_blacklist");
		String[] appUninstallBlacklistArr = AppInfo.split(appUninstallBlacklist);
		this.appUninstallBlacklist = Arrays.asList(appUninstallBlacklistArr);
		this.appUninstallBlacklist = Collections.unmodifiableList(this.appUninstallBlacklist);

		String appUninstallWhitelist = this.settings.getString(prefix + "_app_uninstall_whitelist");
		String[] appUninstallWhitelistArr = AppInfo.split(appUninstallWhitelist);
		this.appUninstallWhitelist = Arrays.asList(appUninstallWhitelistArr);
		this.appUninstallWhitelist = Collections.unmodifiableList(this.appUninstallWhitelist);
	}

	public long getApplyInterval() {
		return this.applyInterval;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes by a caller change this policy's
	 * intervals.
	 */
	public long[] getRetryIntervals() {
		return this.retryIntervals;
	}
	
	public boolean isAdminRemovable() {
		return this.adminRemovable;
	}
	
	public String getLockScreenText() {
		return this.lockScreenText;
	}

	public List getKioskModeShortcuts() {
		return this.kioskModeShortcuts;
	}
	
	public boolean isDisableTaskManager() {
		return this.disableTaskManager;
	}

	public boolean isHideStatusInterface() {
		return this.hideStatusInterface;
	}
	
	public List getBlockedHardwareKeys() {
		return this.blockedHardwareKeys;
	}
	
	public List getAppEnableBlacklist() {
		return this.appEnableBlacklist;
	}
	
	public List getAppEnableWhitelist() {
		return this.appEnableWhitelist;
	}
	
	public List getAppInstallBlacklist() {
		return this.appInstallBlacklist;
	}
	
	public List getAppInstallWhitelist() {
		return this.appInstallWhitelist;
	}
	
	public List getAppUninstallBlacklist() {
		return this.appUninstallBlacklist;
	}
	
	public List getAppUninstallWhitelist() {
		return this.appUninstallWhitelist;
	}
}
