package com.wellelix.android.athena.plugin.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Registers itself, as soon as it is built, for the installer UPDATE action and passes package
 * lists from those broadcasts to the activity. The sender must hold the app's BROADCAST
 * permission.
 */
class UpdateReceiver extends BroadcastReceiver {

  final InstallerActivity activity;

  public UpdateReceiver(InstallerActivity activity) {
    super();
    this.activity = activity;
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE");
    activity.registerReceiver(this, intentFilter, activity.getPackageName() + ".permission.BROADCAST", null);
  }

  public void unregister() {
    try {
      // Exceptions are swallowed, so calling this after the receiver is already unregistered does
      // no harm.
      activity.unregisterReceiver(this);
    } catch (Exception ex) {
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE")) {
      ArrayList packages = intent.getParcelableArrayListExtra("packages");
      // Broadcasts without a "packages" extra are ignored. That includes the activity's own UPDATE
      // request, which carries no extras.
      if (packages != null) {
        activity.showPackages(packages);
      }
    }
  }

}
