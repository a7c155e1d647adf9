/*
 * Reads the download interval for the option prefix from the plugin settings. The value is given
 * in whole seconds and stored in milliseconds, defaulting to one hour when the setting is empty.
 */
package com.wellelix.android.athena.plugin.installer;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class DownloadDelayOption {

  final PluginSettings options;

  private long delayMillis = 0;

  DownloadDelayOption(PluginSettings options, String prefix) {
    super();
    this.options = options;
    delayMillis = 3600L * 1000L; // default to hourly
    try {
      String name = prefix + "_download_delay";
      String value = options.getString(name);
      if (value.length() > 0) {
        delayMillis = AppInfo.parseInt(value);
        // The accepted range is 60 to 86400 seconds. Out-of-range values throw the same exception
        // as unparseable ones, so both are reported as invalid. For example, "300" becomes 300000
        // ms and "30" is rejected.
        if ((delayMillis < 60L) || (delayMillis > 86400L))
          throw new NumberFormatException();
        delayMillis *= 1000L;
      }
    } catch (NumberFormatException ex) {
      throw new SdkException("Invalid Value: " + prefix + "_download_delay");
    }
  }

  public long getDelayMillis() {
    return delayMillis;
  }

}
