/*
 * Reads five browser policy flags for one settings prefix from the owning PolicySettings store,
 * once, when the object is built, and exposes them through read-only getters. Each flag starts at
 * a default and is overwritten only when its key holds a non-empty value. A value that fails to
 * parse stops construction with an SdkException naming the key.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class BrowserSettings {
  final PolicySettings owner;
  private boolean allowAutofill;
  private boolean allowCookies;
  private boolean allowPopups;
  private boolean allowScripts;
  private boolean forceWarnings;

  /**
   * Each key is built as name + '_' + suffix, so for name "plugin_samsung_browser" the autofill
   * flag is read from "plugin_samsung_browser_allow_autofill".
   */
  BrowserSettings(PolicySettings owner, String name)
  {
    this.owner = owner;
    // These defaults apply when a key is empty: the four allow flags start on and forceWarnings
    // starts off.
    this.allowAutofill = true;
    this.allowCookies = true;
    this.allowPopups = true;
    this.allowScripts = true;
    this.forceWarnings = false;

    // The try covers both the lookup and the parse, so an IllegalArgumentException from either one
    // is reported as an SdkException that carries the full key.
    try {
      String value = owner.getString(name + '_' + "allow_autofill");
      if (value.length() > 0) {
        this.allowAutofill = AppInfo.parseBoolean(value);
      }
    }
    catch (IllegalArgumentException e) {
      throw new SdkException("Invalid Value: " + name + '_' + "allow_autofill");
    }

    try {
      String value = owner.getString(name + '_' + "allow_cookies");
      if (value.length() > 0) {
        this.allowCookies = AppInfo.parseBoolean(value);
      }
    }
    catch (IllegalArgumentException e) {
      throw new SdkException("Invalid Value: " + name + '_' + "allow_cookies");
    }

    try {
      String value = owner.getString(name + '_' + "allow_popups");
      if (value.length() > 0) {
        this.allowPopups = AppInfo.parseBoolean(value);
      }
    }
    catch (IllegalArgumentException e) {
      throw new SdkException("Invalid Value: " + name + '_' + "allow_popups");
    }

    try {
      String value = owner.getString(name + '_' + "allow_scripts");
      if (value.length() > 0) {
        this.allowScripts = AppInfo.parseBoolean(value);
      }
    }
    catch (IllegalArgumentException e) {
      throw new SdkException("Invalid Value: " + name + '_' + "allow_scripts");
    }

    try {
      String value = owner.getString(name + '_' + "force_warnings");
      if (value.length() > 0) {
        this.forceWarnings = AppInfo.parseBoolean(value);
      }
    }
    catch (IllegalArgumentException e) {
      throw new SdkException("Invalid Value: " + name + '_' + "force_warnings");
    }
  }

  public boolean isAllowAutofill() {
    return allowAutofill;
  }

  public boolean isAllowCookies() {
    return allowCookies;
  }

  public boolean isAllowPopups() {
    return allowPopups;
  }

  public boolean isAllowScripts() {
    return allowScripts;
  }

  public boolean isForceWarnings() {
    return forceWarnings;
  }
}
