/*
 * One object and its lock serve two jobs: apply pushes the configured settings onto the device
 * through DeviceAdmin and KioskModeManager, and buildReport reads the device state back into a
 * NamedList. apply runs options, restrictions, browser, certificates and accounts in that order.
 * It collects the names of refused items in one list instead of stopping at the first, and that
 * list sets both the result text and the next delay. PropertyStore holds both the version markers
 * and the apply timestamps, and the failures counter carries over between applies until one fully
 * succeeds.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.policy.ApplicationPolicy;
import com.wellelix.android.athena.core.policy.BrowserPolicy;
import com.wellelix.android.athena.core.policy.DeviceAdmin;
import com.wellelix.android.athena.core.policy.DevicePolicyWrapper;
import com.wellelix.android.athena.core.policy.KioskModeManager;
import com.wellelix.android.athena.core.policy.SecurityPolicyWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies the Samsung policy settings to the device through the core/policy wrappers and reports
 * what the device holds. start applies at once, then again every apply interval on the main
 * thread. After a failed apply the next one comes after the retry interval of that failure (the
 * last interval repeats, and 0 leaves the apply interval); an interval of 0 schedules nothing.
 * Certificates, accounts and kiosk shortcuts are applied only while their marker in samsung.db
 * differs (a certificate's marker is its file name, an account's its version), so an unchanged
 * item is not applied twice; the other settings are applied every time. The last attempt, its
 * result and the last success are kept in samsung.db too.
 */
class PolicyReporter {
	/**
	 * Used for the context and for opening the certificate files the apply steps read.
	 */
	private ServerHost host = null;
	private PolicySettings settings = null;
	private Context context = null;
	private Handler handler = null;
	private DeviceAdmin admin = null;
	private KioskModeManager kiosk = null;
	private PropertyStore store = null;
	/**
	 * apply runs even while this is false, but it only posts the next apply while it is true.
	 */
	private boolean started = false;
	// consecutive failed applies, which picks the retry interval
	private int failures = 0;

	/**
	 * One Runnable instance is reused so that removeCallbacks can find and cancel the pending
	 * post.
	 */
	private final Runnable applyTask = new Runnable() {
		@Override
		public void run() {
			apply();
		}
	};

	public PolicyReporter(ServerHost host, PolicySettings settings) {
		this.host = host;
		this.settings = settings;
		context = host.getContext();
		// Later applies are posted here, so they run on the main thread.
		handler = new Handler(context.getMainLooper());
		admin = new DeviceAdmin(context);
		kiosk = new KioskModeManager(context);
		store = PropertyStore.getInstance(context);
	}

	/**
	 * Calling stop first drops a pending apply, so repeated starts never schedule two.
	 */
	public synchronized void start() {
		// start calls apply directly on the caller's thread, so the first apply finishes before
		// start returns, possibly off the main thread; only later applies are posted.
		stop();
		started = true;
		// Resetting the counter means the first failure after a fresh start uses the first retry
		// interval again.
		failures = 0;
		apply();
	}

	public synchronized void stop() {
		started = false;
		// apply and stop share the object lock, so stop waits for a running apply to finish. That
		// apply may already have posted its next run, and the removeCallbacks here then cancels
		// it.
		handler.removeCallbacks(applyTask);
	}

	/**
	 * Forgets which certificates, accounts and shortcuts were applied, so the next apply installs
	 * them again.
	 */
	public synchronized void resetVersionMarkers() {
		// Shortcut, certificate and account markers all share the version_ prefix, so this one
		// pattern clears all three kinds.
		for (Object name : store.getNamesMatching("version_*")) {
			store.setProperty((String) name, null);
		}
	}

	/**
	 * Runs under the object lock, so a posted apply on the main thread waits while start or
	 * buildReport holds the lock on another thread.
	 */
	private synchronized void apply() {
		// Dropping the pending post first means an apply triggered by start and a scheduled one
		// never leave two posts queued.
		handler.removeCallbacks(applyTask);
		// One timestamp is taken before the work, so the attempt and success times are equal and
		// both mark when the apply began.
		long now = System.currentTimeMillis();
		// Names of the items the device refused, for the result text.
		List<String> failed = new ArrayList<String>();
		applyOptions(failed);
		applyRestrictions(failed);
		applyBrowser(failed);
		applyCertificates(failed);
		applyAccounts(failed);

		store.setProperty("last_apply_attempt", Long.toString(now));
		// The normal interval is the default; a failure below may replace it.
		long delay = settings.getOptions().getApplyInterval();
		if (failed.isEmpty()) {
			failures = 0;
			store.setProperty("last_apply_result", "Success");
			store.setProperty("last_apply_success", Long.toString(now));
		} else {
			long[] retries = settings.getOptions().getRetryIntervals();
			// With retry intervals {60000, 300000}, the first failure (failures 0) waits 60 s and
			// every later one waits 300 s. A 0 entry keeps the apply interval instead. failures is
			// incremented after the lookup, and any clean apply resets it.
			long retry = retries[Math.min(failures, retries.length - 1)];
			if (retry > 0)
				delay = retry;
			failures++;
			// Every refused item is named, for example "Failed: AllowCamera, CACertificate root".
			store.setProperty("last_apply_result", "Failed: " + TextUtils.join(", ", failed));
		}
		// With a delay of 0, either an apply interval of 0 after a success or a 0 retry on top of
		// it, nothing is posted, and applying stops until start is called again.
		if (started && delay > 0)
			handler.postDelayed(applyTask, delay);
	}

	/**
	 * Turns a wrapper's boolean result into an entry in the failure list; true leaves the list as
	 * it is.
	 */
	private static void check(List<String> failed, String item, boolean applied) {
		if (!applied)
			failed.add(item);
	}

	private void applyOptions(List<String> failed) {
		DevicePolicy options = settings.getOptions();
		check(failed, "AdminRemovable", admin.setAdminRemovable(options.isAdminRemovable()));
		check(failed, "LockScreenText", admin.changeLockScreenString(options.getLockScreenText()));
		// The kiosk calls return no result, so they never add to the failure list.
		kiosk.setTaskManagerBlocked(options.isDisableTaskManager());
		kiosk.setSystemBarHidden(options.isHideStatusInterface());
		kiosk.blockHardwareKeys(options.getBlockedHardwareKeys());

		ApplicationPolicy apps = admin.getApplicationPolicy();
		// A shortcut's marker stores the package name itself, so any non-empty marker counts as
		// done, and the shortcut is not added again until the markers are reset.
		for (Object name : options.getKioskModeShortcuts()) {
			String marker = "version_shortcut_" + name;
			if (store.getProperty(marker).length() == 0) {
				// The device takes the package and the home package, where null is the default home.
				if (apps.addHomeShortcut((String) name, null))
					store.setProperty(marker, (String) name);
				else
					failed.add("KioskModeShortcut " + name);
			}
		}
		// These lists are applied on every pass, whether or not the device already holds the
		// value. The whitelists run after the blacklists, so a package on both the enable
		// blacklist and the enable whitelist ends up enabled, and the same holds for the uninstall
		// lists.
		for (Object name : options.getAppEnableBlacklist())
			check(failed, "AppEnableBlacklist " + name, apps.setApplicationEnabled((String) name, false));
		for (Object name : options.getAppEnableWhitelist())
			check(failed, "AppEnableWhitelist " + name, apps.setApplicationEnabled((String) name, true));
		for (Object name : options.getAppInstallBlacklist())
			check(failed, "AppInstallBlacklist " + name, apps.addToBlackList((String) name));
		for (Object name : options.getAppInstallWhitelist())
			check(failed, "AppInstallWhitelist " + name, apps.addToWhiteList((String) name));
		for (Object name : options.getAppUninstallBlacklist())
			check(failed, "AppUninstallBlacklist " + name, apps.setApplicationUninstallationEnabled((String) name, false));
		for (Object name : options.getAppUninstallWhitelist())
			check(failed, "AppUninstallWhitelist " + name, apps.setApplicationUninstallationEnabled((String) name, true));
	}

	private void applyRestrictions(List<String> failed) {
		// Each restriction is set independently on every apply, so one refused setting does not
		// keep the others from being written.
		DeviceRestrictions r = settings.getRestrictions();
		DevicePolicyWrapper device = admin.getDevicePolicy();
		check(failed, "AllowBackgroundData", device.setBackgroundDataEnabled(r.getAllowBackgroundData()));
		check(failed, "AllowBackup", device.setBackupAllowed(r.getAllowBackup()));
		check(failed, "AllowBluetooth", device.setBluetoothEnabled(r.getAllowBluetooth()));
		check(failed, "AllowCamera", device.setCameraEnabled(r.getAllowCamera()));
		check(failed, "AllowCellularData", device.setCellularDataEnabled(r.getAllowCellularData()));
		check(failed, "AllowClipboard", device.setClipboardAllowed(r.getAllowClipboard()));
		check(failed, "AllowCrashReports", device.setGoogleCrashReportAllowed(r.getAllowCrashReports()));
		check(failed, "AllowFactoryReset", device.setFactoryResetAllowed(r.getAllowFactoryReset()));
		check(failed, "AllowHomeButton", device.setHomeKeyEnabled(r.getAllowHomeButton()));
		check(failed, "AllowMicrophone", device.setMicrophoneEnabled(r.getAllowMicrophone()));
		check(failed, "AllowMockLocation", device.setMockLocationEnabled(r.getAllowMockLocation()));
		check(failed, "AllowNfc", device.setNFCEnabled(r.getAllowNfc()));
		check(failed, "AllowOtaUpgrade", device.setOTAUpgradeAllowed(r.getAllowOtaUpgrade()));
		check(failed, "AllowPowerOff", device.setPowerOffAllowed(r.getAllowPowerOff()));
		check(failed, "AllowRoamingData", device.setRoamingDataEnabled(r.getAllowRoamingData()));
		check(failed, "AllowRoamingPush", device.setRoamingPushEnabled(r.getAllowRoamingPush()));
		check(failed, "AllowRoamingSync", device.setRoamingSyncEnabled(r.getAllowRoamingSync()));
		check(failed, "AllowRoamingVoice", device.setRoamingVoiceCallsEnabled(r.getAllowRoamingVoice()));
		check(failed, "AllowScreenCapture", device.setScreenCaptureEnabled(r.getAllowScreenCapture()));
		check(failed, "AllowSdcardWrite", device.setSDCardWriteAllowed(r.getAllowSdcardWrite()));
		check(failed, "AllowSettingsChanges", device.setSettingsChangesAllowed(r.getAllowSettingsChanges()));
		check(failed, "AllowStatusExpansion", device.setStatusBarExpansionAllowed(r.getAllowStatusExpansion()));
		check(failed, "AllowTethering", device.setTetheringEnabled(r.getAllowTethering()));
		check(failed, "AllowTetheringBt", device.setBluetoothTetheringEnabled(r.getAllowTetheringBt()));
		check(failed, "AllowTetheringUsb", device.setUsbTetheringEnabled(r.getAllowTetheringUsb()));
		check(failed, "AllowTetheringWifi", device.setWifiTetheringEnabled(r.getAllowTetheringWifi()));
		check(failed, "AllowUnknownSources", device.setNonMarketAppAllowed(r.getAllowUnknownSources()));
		check(failed, "AllowUsbDebugging", device.setUsbDebuggingEnabled(r.getAllowUsbDebugging()));
		check(failed, "AllowUsbMedia", device.setUsbMediaPlayerAvailability(r.getAllowUsbMedia()));
		check(failed, "AllowUsbStorage", device.setUsbMassStorageEnabled(r.getAllowUsbStorage()));
		check(failed, "AllowVpn", device.setVpnAllowed(r.getAllowVpn()));
		check(failed, "AllowWallpaperChange", device.setWallpaperChangeAllowed(r.getAllowWallpaperChange()));
		check(failed, "AllowWifi", device.setWiFiEnabled(r.getAllowWifi()));
	}

	private void applyBrowser(List<String> failed) {
		BrowserSettings b = settings.getBrowser();
		BrowserPolicy browser = admin.getBrowserPolicy();
		// The failure names match the report's keys in buildSettings, so LastApplyResult and
		// Settings use the same words.
		check(failed, "AllowAutofill", browser.setAutoFillEnabled(b.isAllowAutofill()));
		check(failed, "AllowCookies", browser.setCookiesEnabled(b.isAllowCookies()));
		check(failed, "AllowPopups", browser.setPopupsEnabled(b.isAllowPopups()));
		check(failed, "AllowScripts", browser.setJavaScriptEnabled(b.isAllowScripts()));
		check(failed, "ForceWarnings", browser.setForceFraudWarningEnabled(b.isForceWarnings()));
	}

	/**
	 * A certificate with no file name counts as applied: its marker and the file name are both "".
	 */
	private void applyCertificates(List<String> failed) {
		SecurityPolicyWrapper security = admin.getSecurityPolicy();
		for (Object item : settings.getCaCertificates()) {
			CaCertificate cert = (CaCertificate) item;
			String marker = "version_ca_cert_" + cert.getName();
			// The item is reinstalled whenever the configured file differs from the stored marker,
			// so pointing a certificate at a new file installs it again under the same name.
			if (!store.getProperty(marker).equals(cert.getFile())) {
				byte[] data = readResource(cert.getFile());
				// A missing file, an unreadable file and a refused install all fail the same way,
				// and the marker stays unchanged so the next apply tries again.
				if (data != null && security.installCaCertificate(cert.getName(), data))
					store.setProperty(marker, cert.getFile());
				else
					failed.add("CACertificate " + cert.getName());
			}
		}
		for (Object item : settings.getClientCertificates()) {
			ClientCertificate cert = (ClientCertificate) item;
			String marker = "version_client_cert_" + cert.getName();
			if (!store.getProperty(marker).equals(cert.getFile())) {
				byte[] data = readResource(cert.getFile());
				// Client certificates are installed as PKCS12 data with their configured password.
				if (data != null && security.installPkcs12Certificate(cert.getName(), data, cert.getPassword()))
					store.setProperty(marker, cert.getFile());
				else
					failed.add("ClientCertificate " + cert.getName());
			}
		}
	}

	/**
	 * The proxies' parameter names do not tell what the device takes at each place: they take the
	 * values in the order the account settings list them, which is the order below.
	 */
	private void applyAccounts(List<String> failed) {
		for (Object item : settings.getEmailAccounts()) {
			EmailAccount a = (EmailAccount) item;
			String marker = "version_email_account_" + a.getName();
			// Accounts are compared by version, not by content, so changing a field without
			// changing the version does not reapply the account.
			if (!store.getProperty(marker).equals(a.getVersion())) {
				if (admin.getEmailPolicy().addAccount(a.getEmailAddress(), a.getSignatureText(), a.isNotifyOnEmail(),
						a.getIncomingProtocol(), a.getIncomingServer(), a.getIncomingPort(), a.getIncomingUsername(),
						a.getIncomingPassword(), a.isIncomingUseSsl(), a.isIncomingUseTls(), a.isIncomingTrustAll(),
						a.getOutgoingProtocol(), a.getOutgoingServer(), a.getOutgoingPort(), a.getOutgoingUsername(),
						a.getOutgoingPassword(), a.isOutgoingUseSsl(), a.isOutgoingUseTls(), a.isOutgoingTrustAll()))
					store.setProperty(marker, a.getVersion());
				else
					failed.add("EmailAccount " + a.getName());
			}
		}
		for (Object item : settings.getExchangeAccounts()) {
			ExchangeAccount a = (ExchangeAccount) item;
			String marker = "version_exchange_account_" + a.getName();
			if (!store.getProperty(marker).equals(a.getVersion())) {
				// The certificate is read only when a file is named. A named file that cannot be
				// read fails the account without calling addAccount, while an account with no file
				// passes null certData.
				byte[] certData = null;
				if (a.getCertFilename().length() > 0)
					certData = readResource(a.getCertFilename());
				if ((a.getCertFilename().length() == 0 || certData != null)
						&& admin.getExchangePolicy().addAccount(a.getName(), a.getEmail(), a.getServer(), a.getDomain(),
						a.getUsername(), a.getPassword(), a.getSender(), a.getSignature(), a.getProtocol(), a.isUseSsl(),
						a.isUseTls(), a.isTrustAll(), a.isDefault(), a.getSyncPeriod(), a.getSyncInterval(), a.getPeakDays(),
						a.getPeakStart(), a.getPeakEnd(), a.getOffpeakSync(), a.getRoamingSync(), a.getMaxDownload(),
						certData, a.getCertPassword()))
					store.setProperty(marker, a.getVersion());
				else
					failed.add("ExchangeAccount " + a.getName());
			}
		}
	}

	// a file from the host's resource locations, or null when it is missing or unreadable
	private byte[] readResource(String name) {
		InputStream in = host.openResource(name);
		if (in == null)
			return null;
		try {
			return AppInfo.readStream(in, 65536);
		} catch (IOException e) {
			return null;
		} finally {
			// A failure on close is ignored, so data that was read successfully is still returned.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private Date dateOf(String name) {
		// Reads back the Long.toString millisecond values that apply stores; an empty or
		// unparsable value falls back to 0.
		return new Date(AppInfo.parseLong(store.getProperty(name), 0));
	}

	/**
	 * Every key SamsungPlugin reads is present. Dates of an apply that never happened, or of a
	 * certificate the device cannot give, are the epoch.
	 */
	public synchronized NamedList buildReport() {
		NamedList report = new NamedList();
		// The device clock at report time, the reference point for the stored attempt and success
		// times.
		report.add(new Date(), "LocalTime");
		report.add(dateOf("last_apply_attempt"), "LastApplyAttempt");
		report.add(store.getProperty("last_apply_result"), "LastApplyResult");
		report.add(dateOf("last_apply_success"), "LastApplySuccess");
		// The settings are read back from the device rather than from configuration, so they show
		// what actually holds.
		report.add(buildSettings(), "Settings");

		SecurityPolicyWrapper security = admin.getSecurityPolicy();
		// Certificates are listed by the names the security policy returns, so the list can
		// include certificates the configuration never named.
		report.add(buildCertificates(security, security.getCaCertificateNames()), "CACertificates");
		report.add(buildCertificates(security, security.getUserCertificateNames()), "ClientCertificates");

		// No wrapper reaches the device's VPN and Wi-Fi settings, so these are the configured ones.
		NamedList vpns = new NamedList();
		// VPN profiles follow their configured order, with every field copied straight from
		// settings.
		for (Object value : settings.getVpnProfiles()) {
			VpnProfile vpn = (VpnProfile) value;
			NamedList item = new NamedList();
			item.add(vpn.getName(), "Name");
			item.add(vpn.getServer(), "Server");
			item.add(vpn.getUsername(), "Username");
			item.add(vpn.getPassword(), "Password");
			item.add(vpn.getL2tpSecret(), "L2TPSecret");
			item.add(vpn.getIpsecPsk(), "IPSecPSK");
			item.add(vpn.getIpsecCacert(), "IPSecCACert");
			item.add(vpn.getIpsecUsercert(), "IPSecUserCert");
			vpns.add(item, "VpnProfile");
		}
		report.add(vpns, "VpnProfiles");

		NamedList nets = new NamedList();
		for (Object value : settings.getWifiNetworks()) {
			WifiNetwork net = (WifiNetwork) value;
			NamedList item = new NamedList();
			item.add(net.getName(), "Name");
			item.add(net.getEapUserid(), "EapUserID");
			item.add(net.getEapAnonid(), "EapAnonID");
			item.add(net.getEapCacert(), "EapCACert");
			item.add(net.getEapUsercert(), "EapUserCert");
			nets.add(item, "WifiNetwork");
		}
		report.add(nets, "WifiNetworks");

		// Both account kinds go through one builder, which casts each entry to
		// core.policy.EmailAccount, so getEasAccounts must return that type too.
		report.add(buildAccounts(admin.getEmailPolicy().getAccounts(), "EmailAccount"), "EmailAccounts");
		report.add(buildAccounts(admin.getExchangePolicy().getEasAccounts(), "ExchangeAccount"), "ExchangeAccounts");
		return report;
	}

	private NamedList buildSettings() {
		NamedList result = new NamedList();
		result.add(admin.isAdminRemovable(), "AdminRemovable");
		result.add(admin.getCurrentLockScreenString(), "LockScreenText");
		result.add(admin.getExchangePolicy().getDeviceId(), "ExchangeDeviceID");
		result.add(kiosk.isTaskManagerBlocked(), "TaskManagerBlocked");
		result.add(kiosk.isSystemBarHidden(), "SystemBarHidden");
		NamedList keys = new NamedList();
		// Each blocked key is added under the item name "int".
		for (Object key : kiosk.getBlockedHardwareKeys())
			keys.add(key, "int");
		result.add(keys, "BlockedHardwareKeys");

		DevicePolicyWrapper device = admin.getDevicePolicy();
		result.add(device.isBackgroundDataEnabled(), "AllowBackgroundData");
		result.add(device.isBackupAllowed(), "AllowBackup");
		result.add(device.isBluetoothEnabled(), "AllowBluetooth");
		result.add(device.isCameraEnabled(), "AllowCamera");
		result.add(device.isCellularDataAllowed(), "AllowCellularData");
		result.add(device.isClipboardAllowed(), "AllowClipboard");
		result.add(device.isGoogleCrashReportAllowed(), "AllowCrashReports");
		result.add(device.isFactoryResetAllowed(), "AllowFactoryReset");
		result.add(device.isHomeKeyEnabled(), "AllowHomeButton");
		result.add(device.isMicrophoneEnabled(), "AllowMicrophone");
		result.add(device.isMockLocationEnabled(), "AllowMockLocation");
		result.add(device.isNFCEnabled(), "AllowNfc");
		result.add(device.isOTAUpgradeAllowed(), "AllowOtaUpgrade");
		result.add(device.isPowerOffAllowed(), "AllowPowerOff");
		result.add(device.isRoamingDataEnabled(), "AllowRoamingData");
		result.add(device.isRoamingPushEnabled(), "AllowRoamingPush");
		result.add(device.isRoamingSyncEnabled(), "AllowRoamingSync");
		result.add(device.isRoamingVoiceCallsEnabled(), "AllowRoamingVoice");
		result.add(device.isScreenCaptureEnabled(), "AllowScreenCapture");
		result.add(device.isSDCardWriteAllowed(), "AllowSdcardWrite");
		result.add(device.isSettingsChangesAllowed(), "AllowSettingsChanges");
		result.add(device.isStatusBarExpansionAllowed(), "AllowStatusExpansion");
		result.add(device.isTetheringEnabled(), "AllowTethering");
		result.add(device.isBluetoothTetheringEnabled(), "AllowTetheringBt");
		result.add(device.isUsbTetheringEnabled(), "AllowTetheringUsb");
		result.add(device.isWifiTetheringEnabled(), "AllowTetheringWifi");
		result.add(device.isNonMarketAppAllowed(), "AllowUnknownSources");
		result.add(device.isUsbDebuggingEnabled(), "AllowUsbDebugging");
		result.add(device.isUsbMediaPlayerAvailable(), "AllowUsbMedia");
		result.add(device.isUsbMassStorageEnabled(), "AllowUsbStorage");
		result.add(device.isVpnAllowed(), "AllowVpn");
		result.add(device.isWallpaperChangeAllowed(), "AllowWallpaperChange");
		result.add(device.isWiFiEnabled(), "AllowWifi");

		BrowserPolicy browser = admin.getBrowserPolicy();
		result.add(browser.isAutoFillEnabled(), "AllowAutofill");
		result.add(browser.isCookiesEnabled(), "AllowCookies");
		result.add(browser.isPopupsEnabled(), "AllowPopups");
		result.add(browser.isJavaScriptEnabled(), "AllowScripts");
		result.add(browser.isForceFraudWarningEnabled(), "ForceWarnings");

		ApplicationPolicy apps = admin.getApplicationPolicy();
		// Both install lists are queried with this app's own package name.
		result.add(buildStrings(apps.getBlackListEntries(context.getPackageName())), "InstallBlacklist");
		result.add(buildStrings(apps.getWhiteListEntries(context.getPackageName())), "InstallWhitelist");
		// Each package the enable and uninstall lists name, with its state on the device.
		DevicePolicy options = settings.getOptions();
		// The LinkedHashSet keeps first-seen order and lists a package once even when it appears
		// in several lists. For example, a package on both the enable blacklist and the uninstall
		// whitelist produces a single Application entry.
		Set<Object> names = new LinkedHashSet<Object>();
		names.addAll(options.getAppEnableBlacklist());
		names.addAll(options.getAppEnableWhitelist());
		names.addAll(options.getAppUninstallBlacklist());
		names.addAll(options.getAppUninstallWhitelist());
		NamedList applications = new NamedList();
		for (Object name : names) {
			NamedList item = new NamedList();
			item.add(name, "Name");
			item.add(apps.isApplicationEnabled((String) name), "Enabled");
			item.add(apps.isApplicationUninstallationEnabled((String) name), "UninstallEnabled");
			applications.add(item, "Application");
		}
		result.add(applications, "Applications");
		return result;
	}

	// null (no list for this administrator) gives an empty list
	private static NamedList buildStrings(List values) {
		NamedList result = new NamedList();
		if (values != null) {
			for (Object value : values)
				result.add(value, "string");
		}
		return result;
	}

	/**
	 * Called once for CA certificates and once for user certificates, so both report sections
	 * share one layout.
	 */
	private static NamedList buildCertificates(SecurityPolicyWrapper security, List names) {
		NamedList result = new NamedList();
		for (Object name : names) {
			X509Certificate cert = security.getInstalledCertificate((String) name);
			NamedList item = new NamedList();
			item.add(name, "Name");
			// getName returns the RFC 2253 form, such as "CN=Root,O=Example". A name whose
			// certificate cannot be fetched still gets an entry, with null IssuedTo and IssuedBy.
			item.add(cert != null ? cert.getSubjectX500Principal().getName() : null, "IssuedTo");
			item.add(cert != null ? cert.getIssuerX500Principal().getName() : null, "IssuedBy");
			item.add(cert != null ? cert.getNotBefore() : new Date(0), "ValidFrom");
			item.add(cert != null ? cert.getNotAfter() : new Date(0), "ExpiresOn");
			result.add(item, "Certificate");
		}
		return result;
	}

	/**
	 * itemName labels each entry as EmailAccount or ExchangeAccount, while the fields are the same
	 * for both; ports and passwords are not read back.
	 */
	private static NamedList buildAccounts(List accounts, String itemName) {
		NamedList result = new NamedList();
		for (Object value : accounts) {
			com.wellelix.android.athena.core.policy.EmailAccount account = (com.wellelix.android.athena.core.policy.EmailAccount) value;
			NamedList item = new NamedList();
			item.add(account.getDisplayName(), "DisplayName");
			item.add(account.getEmailAddress(), "EmailAddress");
			item.add(account.getSenderName(), "SenderName");
			item.add(account.getSignature(), "SignatureText");
			item.add(account.getRecvProtocol(), "IncomingProtocol");
			item.add(account.getRecvAddress(), "IncomingServer");
			item.add(account.getRecvLogin(), "IncomingUsername");
			item.add(account.getSendProtocol(), "OutgoingProtocol");
			item.add(account.getSendAddress(), "OutgoingServer");
			item.add(account.getSendLogin(), "OutgoingUsername");
			result.add(item, itemName);
		}
		return result;
	}
}
