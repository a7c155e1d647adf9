package com.wellelix.android.athena.plugin.installer;

import android.view.View;
import android.widget.AdapterView;

/**
 * Turns a tap on a list row into an install request for the package shown at that row's position
 * in the adapter.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

  final InstallerActivity activity;

  ItemClickListener(InstallerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    PackageEntry pe = activity.adapter.getPackage(position);
    activity.installPackage(pe.getPackageInfo());
  }

}
