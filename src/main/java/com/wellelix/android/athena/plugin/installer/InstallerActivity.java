package com.wellelix.android.athena.plugin.installer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists downloaded packages and launches the system installer for the one the user taps. onResume
 * clears the list and broadcasts an UPDATE request. A reply carrying a "packages" extra reaches
 * UpdateReceiver, which calls showPackages to wrap the entries, sort them by label and hand them
 * to the adapter. The adapter and the receiver are created in onCreate, and the receiver is
 * unregistered in onDestroy.
 */
public class InstallerActivity extends Activity {

  private UpdateReceiver updateReceiver = null;
  private ListView listView = null;
  PackageAdapter adapter = null;

  /**
   * Opens the package's APK file as a package-archive VIEW intent. The extras ask for the result
   * to be returned, mark the source as not unknown, and name this app as the installer.
   */
  void installPackage(PackageInfo packageInfo) {
    Uri uri = Uri.fromFile(new File(packageInfo.applicationInfo.sourceDir));
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
    intent.putExtra("android.intent.extra.EXTRA_INSTALLER_PACKAGE_NAME", getPackageName());
    startActivity(intent);
  }

  void showPackages(ArrayList packages) {
    // With nothing to install, the activity closes itself instead of showing an empty list.
    if (packages.size() < 1) {
      finish();
    } else {
      List list = new ArrayList();
      for (PackageInfo pi : (ArrayList<PackageInfo>)packages) {
        list.add(new PackageEntry(this, pi));
      }
      Collections.sort(list, new PackageComparator(this));
      adapter.setPackages(list);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutResources.installer);
    updateReceiver = new UpdateReceiver(this);
    listView = findViewById(IdResources.installer_list);
    adapter = new PackageAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ItemClickListener(this));
  }    

  @Override
  public void onDestroy() {
    // Clearing the field after unregistering prevents a second unregister on the same receiver.
    if (updateReceiver != null) {
      updateReceiver.unregister();
      updateReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list stays empty until a reply broadcast delivers fresh package data.
    adapter.setPackages(null);
    sendBroadcast(new Intent("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE"));
  }

}
