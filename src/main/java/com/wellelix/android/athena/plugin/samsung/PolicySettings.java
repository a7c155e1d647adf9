/*
 * Wraps a KeyValueStore and, in its constructor, eagerly builds the whole Samsung policy model
 * from it: three single-section objects and six lists of per-entry objects. Each child object is
 * handed this instance and reads its own keys back through getString, which simply forwards to the
 * wrapped store. Construction is all-or-nothing, so an SdkException from any child, such as a
 * certificate with an empty name, stops the whole PolicySettings from being built. The lists are
 * fixed once construction finishes.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.KeyValueStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PolicySettings implements KeyValueStore {
  /**
   * This is set before any child is created, because each child's constructor reads through
   * getString on this instance.
   */
  private KeyValueStore source = null;

  private DevicePolicy options = null;
  private BrowserSettings browser = null;
  private DeviceRestrictions restrictions = null;
  private List caCertificates = null;
  private List clientCertificates = null;
  private List vpnProfiles = null;
  private List wifiNetworks = null;
  private List emailAccounts = null;
  private List exchangeAccounts = null;

  public PolicySettings(KeyValueStore reader) {
    super();
    // A null reader is rejected here, up front, instead of failing later inside a child
    // constructor.
    if (reader == null) {
      throw new NullPointerException();
    }

    this.source = reader;

    // These are fixed prefixes, and each child appends '_' and its own key suffix; for example,
    // the browser section reads "plugin_samsung_browser_allow_cookies".
    this.options = createOptions("plugin_samsung_option");

    this.browser = createBrowser("plugin_samsung_browser");

    this.restrictions = createRestrictions("plugin_samsung_restriction");

    // each list key names entries whose values are read from <key>_<entry>_*
    this.caCertificates = loadCaCertificates("plugin_samsung_ca_cert");

    this.clientCertificates = loadClientCertificates("plugin_samsung_client_cert");

    this.vpnProfiles = loadVpnProfiles("plugin_samsung_vpn_profile");

    this.wifiNetworks = loadWifiNetworks("plugin_samsung_wifi_network");

    this.emailAccounts = loadEmailAccounts("plugin_samsung_email_account");

    this.exchangeAccounts = loadExchangeAccounts("plugin_samsung_exchange_account");
  }

  private DevicePolicy createOptions(String name) {
    return new DevicePolicy(this, name);
  }

  private BrowserSettings createBrowser(String name) {
    return new BrowserSettings(this, name);
  }

  private DeviceRestrictions createRestrictions(String name) {
    return new DeviceRestrictions(this, name);
  }

  /**
   * Splits the list key's value with AppInfo.split into entry names and builds one child for each
   * entry, under the prefix key_entry. For key "plugin_samsung_ca_cert" and entry "root", the
   * child reads "plugin_samsung_ca_cert_root_name". Entries keep the order of the split result.
   * The returned list is unmodifiable, so callers cannot change the loaded policy.
   */
  private List loadCaCertificates(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new CaCertificate(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * This follows the same pattern as the CA list; an entry with an empty name throws an
   * SdkException and stops loading.
   */
  private List loadClientCertificates(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new ClientCertificate(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  private List loadVpnProfiles(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new VpnProfile(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  private List loadWifiNetworks(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new WifiNetwork(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  private List loadEmailAccounts(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new EmailAccount(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  private List loadExchangeAccounts(String key) {
    List result = new ArrayList();
    String text = getString(key);
    String[] children = AppInfo.split(text);

    for (String item : children) {
      String name = key + '_' + item;
      result.add(new ExchangeAccount(this, name));
    }

    return Collections.unmodifiableList(result);
  }

  public DevicePolicy getOptions() { return options; }
  public BrowserSettings getBrowser() { return browser; }
  public DeviceRestrictions getRestrictions() { return restrictions; }
  public List getCaCertificates() { return caCertificates; }
  public List getClientCertificates() { return clientCertificates; }
  public List getVpnProfiles() { return vpnProfiles; }
  public List getWifiNetworks() { return wifiNetworks; }
  public List getEmailAccounts() { return emailAccounts; }
  public List getExchangeAccounts() { return exchangeAccounts; }

  /**
   * This is pure delegation, so this class can be passed wherever a KeyValueStore is expected,
   * including to its own children.
   */
  @Override
  public String getString(String key)
  {
    return source.getString(key);
  }

  @Override
  public String[] getStrings(String key)
  {
    return source.getStrings(key);
  }
}
