/*
 * Plain stand-in for the device vendor's enterprise API: ApplicationPolicy. A silent install takes
 * a package archive Android can read and keeps its package name; the enable and uninstall states,
 * home shortcuts and the install black and white lists are kept as set. The lists are kept per
 * administrator package, which is the calling application.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
	private final Context context;
	private final Set<String> installed = new LinkedHashSet<>();
	private final Set<String> disabled = new HashSet<>();
	private final Set<String> uninstallDisabled = new HashSet<>();
	private final Set<String> shortcuts = new HashSet<>();
	private final AppControlInfo blackList;
	private final AppControlInfo whiteList;

	ApplicationPolicy(Context context) {
		this.context = context;
		blackList = new AppControlInfo(context.getPackageName());
		whiteList = new AppControlInfo(context.getPackageName());
	}

	/**
	 * Only reads the archive's package name and records it, while the vendor API installs the
	 * package on the device.
	 */
	public synchronized boolean installApplication(String apkFilePath, boolean installOnSDCard) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFilePath, 0);
		if (info == null) return false;
		installed.add(info.packageName);
		return true;
	}

	/** Not a vendor member: the package names installed through installApplication, for tests. */
	public synchronized List<String> getInstalledPackages() {
		return new ArrayList<>(installed);
	}

	public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
		shortcuts.add(pkgName + "/" + homePkgName);
		return true;
	}

	public synchronized boolean setEnableApplication(String pkgName) {
		disabled.remove(pkgName);
		return true;
	}

	public synchronized boolean setDisableApplication(String pkgName) {
		disabled.add(pkgName);
		return true;
	}

	public synchronized boolean getApplicationStateEnabled(String pkgName) {
		return !disabled.contains(pkgName);
	}

	public synchronized void setApplicationUninstallationEnabled(String pkgName) {
		uninstallDisabled.remove(pkgName);
	}

	public synchronized void setApplicationUninstallationDisabled(String pkgName) {
		uninstallDisabled.add(pkgName);
	}

	public synchronized boolean getApplicationUninstallationEnabled(String pkgName) {
		return !uninstallDisabled.contains(pkgName);
	}

	public synchronized boolean addAppPackageNameToBlackList(String pkgName) {
		if (!blackList.entries.contains(pkgName)) blackList.entries.add(pkgName);
		return true;
	}

	public synchronized boolean addAppPackageNameToWhiteList(String pkgName) {
		if (!whiteList.entries.contains(pkgName)) whiteList.entries.add(pkgName);
		return true;
	}

	public synchronized List<AppControlInfo> getAppPackageNamesAllBlackLists() {
		List<AppControlInfo> lists = new ArrayList<>();
		lists.add(blackList.copy());
		return lists;
	}

	public synchronized List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
		List<AppControlInfo> lists = new ArrayList<>();
		lists.add(whiteList.copy());
		return lists;
	}
}
