package com.wellelix.android.athena.plugin.installer;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.KeyValueStore;
import com.wellelix.android.athena.core.SdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the host's key-value settings and validates the installer's options once, at construction.
 * The wrapper builds the download delay and the list of configured packages and rejects bad or
 * duplicate entries with SdkException. getString and getStrings pass straight through to the
 * wrapped store.
 */
class PluginSettings implements KeyValueStore {

  private KeyValueStore settings = null;

  private DownloadDelayOption downloadOption = null;
  private List<PackageSetting> packages = null;

  public PluginSettings(KeyValueStore settings) {
    super();
    if (settings == null)
      throw new NullPointerException();
    // The store must be assigned before the option objects are built, because they read their
    // values back through this object.
    this.settings = settings;
    downloadOption = new DownloadDelayOption(this, "plugin_installer_option");
    List list = new ArrayList();
    // plugin_installer_package holds package ids. Each id becomes a prefix such as
    // plugin_installer_package_<id>, from which a PackageSetting is read.
    String[] items = AppInfo.split(getString("plugin_installer_package"));
    for (String id : items) {
      PackageSetting option = new PackageSetting(this, "plugin_installer_package_" + id);
      for (PackageSetting item : (List<PackageSetting>)list) {
        // Names are compared without regard to case, so "Foo" and "foo" count as duplicates. Each
        // new name is checked against every setting accepted so far.
        if (item.getName().equalsIgnoreCase(option.getName()))
          throw new SdkException("Duplicate Package Name: " + option.getName());
      }
      list.add(option);
    }
    // Callers receive a read-only view, so the package list cannot change after validation.
    packages = Collections.unmodifiableList(list);
  }

  public DownloadDelayOption getDownloadOption() {
    return downloadOption;
  }

  @Override
  public String getString(String key) {
    return settings.getString(key);
  }

  public List<PackageSetting> getPackages() {
    return packages;
  }

  @Override
  public String[] getStrings(String key) {
    return settings.getStrings(key);
  }

}
