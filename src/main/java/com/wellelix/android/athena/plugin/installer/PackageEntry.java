package com.wellelix.android.athena.plugin.installer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Pairs a PackageInfo with its display label and icon. Both are resolved once through the
 * PackageManager at construction, so binding a list row does no further lookups.
 */
class PackageEntry {

  final InstallerActivity activity;

  private PackageInfo packageInfo = null;
  private String label = null;
  private Drawable icon = null;

  public PackageEntry(InstallerActivity activity, PackageInfo packageInfo) {
    super();
    this.activity = activity;
    PackageManager pm = activity.getPackageManager();
    this.packageInfo = packageInfo;
    // Constructing an entry requires packageInfo.applicationInfo to be set, because the label and
    // icon are looked up from it.
    label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
    icon = pm.getApplicationIcon(packageInfo.applicationInfo);
  }

  public PackageInfo getPackageInfo() {
    return packageInfo;
  }

  public String getLabel() {
    return label;
  }

  public Drawable getIcon() {
    return icon;
  }

}
