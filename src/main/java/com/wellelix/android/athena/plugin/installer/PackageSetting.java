package com.wellelix.android.athena.plugin.installer;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Loads one configured package from the keys prefix_name, prefix_version and prefix_location. For
 * example, prefix plugin_installer_package_a reads plugin_installer_package_a_name. An empty name
 * or location, or an unparseable version, throws SdkException, so a bad entry fails the whole
 * configuration.
 */
public class PackageSetting {

  final PluginSettings options;

  private String name = null;
  private int version = 0;
  private String location = null;

  PackageSetting(PluginSettings options, String prefix) {
    super();
    this.options = options;
    name = options.getString(prefix + "_name");
    if (name.length() == 0)
      throw new SdkException("Missing Value: " + prefix + "_name");
    try {
      version = AppInfo.parseInt(options.getString(prefix + "_version"));
    } catch (IllegalArgumentException ex) {
      throw new SdkException("Invalid Value: " + prefix + "_version");
    }
    location = options.getString(prefix + "_location");
    if (location.length() == 0)
      throw new SdkException("Missing Value: " + prefix + "_location");
  }

  public String getName() {
    return name;
  }

  public int getVersion() {
    return version;
  }

  public String getLocation() {
    return location;
  }

}
