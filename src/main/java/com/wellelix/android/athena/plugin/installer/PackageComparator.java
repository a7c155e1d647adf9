package com.wellelix.android.athena.plugin.installer;

import java.util.Comparator;

/**
 * Orders package entries alphabetically by label, ignoring case, for the installer list.
 */
class PackageComparator implements Comparator {

  final InstallerActivity activity;

  PackageComparator(InstallerActivity activity) {
    this.activity = activity;
  }

  public int compareByLabel(PackageEntry one, PackageEntry two) {
    return one.getLabel().compareToIgnoreCase(two.getLabel());
  }

  @Override
  public int compare(Object one, Object two) {
    // Both arguments are cast to PackageEntry, so any other type throws ClassCastException.
    return compareByLabel((PackageEntry)one, (PackageEntry)two);
  }

}
