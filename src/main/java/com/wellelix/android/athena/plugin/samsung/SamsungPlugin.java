/*
 * Serves a status page and a SOAP endpoint for device-policy state, with every route drawing on
 * controller.buildReport. attach builds PolicySettings from the host's configuration and a
 * PolicyReporter over the host and the settings. The HTML route turns the report into display
 * strings, masks secrets and adds row indices and counts before it renders a template. The SOAP
 * route hands the request to the host and passes this object as the Decoder. start and stop are
 * forwarded to the reporter once it exists.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.Decoder;
import com.wellelix.android.athena.core.HttpRequest;
import com.wellelix.android.athena.core.SoapRequest;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.SoapException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serves the status page and SOAP endpoint under "/samsung/". attach must run before any
 * request, action or attribute call, because host, settings and controller stay null until then.
 */
public class SamsungPlugin extends AbstractHandler implements Decoder {
  /**
   * This name is used until attach supplies a non-empty one.
   */
  private static String defaultName = "Samsung MDM";
  private String pluginName = defaultName;
  private ServerHost host = null;
  private PolicySettings settings = null;
  private PolicyReporter controller = null;

  @Override
  public String getName() { return pluginName; }

  /**
   * A Date whose getTime() is zero or less, such as the epoch, gives an empty string, so unset
   * dates show blank. Any other date is shown as the full month name, a two-digit day and a
   * four-digit year in the US locale.
   */
  private static String formatDate(Date value)
  {
    String result = "";

    if (value.getTime() > 0) {
      SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
      result = sdf.format(value);
    }

    return result;
  }

  /**
   * A null or empty secret stays blank, and any other value becomes eight asterisks whatever its
   * length, so neither the content nor the length reaches the page.
   */
  private static String maskSecret(String value)
  {
    return (value == null || value.length() == 0) ? "" : "********";
  }

  /**
   * Uses the same zero-or-less rule as formatDate, but with an abbreviated month, 12-hour time, an
   * AM/PM marker and the time zone.
   */
  private static String formatDateTime(Date value)
  {
    String result = "";

    if (value.getTime() > 0) {
      SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US);
      result = sdf.format(value);
    }

    return result;
  }

  /**
   * Turns a report into template data. Date fields become strings, free text passes through
   * AppInfo.sanitize, secrets are masked, and each list item gets a 1-based Index, so the third
   * certificate carries Index 3. The size of each list is added to the report as <List>Count.
   */
  @SuppressWarnings({ "deprecation", "unused" })
  private void writeStatus(HttpRequest request, InputStream ins, OutputStream ous) throws IOException
  {
    // The casts below assume that buildReport stores Dates, Strings and nested NamedLists under
    // these names; a value of a different type throws a ClassCastException.
    NamedList report = controller.buildReport();
    report.setValue("LocalTime", formatDateTime((Date)report.valueOf("LocalTime")));
    report.setValue("LastApplyAttempt", formatDateTime((Date)report.valueOf("LastApplyAttempt")));
    report.setValue("LastApplyResult", AppInfo.sanitize((String)report.valueOf("LastApplyResult")));
    report.setValue("LastApplySuccess", formatDateTime((Date)report.valueOf("LastApplySuccess")));
    NamedList settings = (NamedList)report.valueOf("Settings");
    settings.setValue("LockScreenText", AppInfo.sanitize((String)settings.valueOf("LockScreenText")));
    settings.setValue("ExchangeDeviceID", AppInfo.sanitize((String)settings.valueOf("ExchangeDeviceID")));

    NamedList roots = (NamedList)report.valueOf("CACertificates");
    for (int i = 0; i < roots.getSize(); i++) {
      NamedList item = (NamedList)roots.valueAt(i);
      item.setValue("Name", AppInfo.sanitize((String)item.valueOf("Name")));
      item.setValue("IssuedTo", AppInfo.sanitize((String)item.valueOf("IssuedTo")));
      item.setValue("IssuedBy", AppInfo.sanitize((String)item.valueOf("IssuedBy")));
      item.setValue("ValidFrom", formatDate((Date)item.valueOf("ValidFrom")));
      item.setValue("ExpiresOn", formatDate((Date)item.valueOf("ExpiresOn")));
      item.add(i + 1, "Index");
    }
    report.add(roots.getSize(), "CACertificatesCount");

    NamedList certs = (NamedList)report.valueOf("ClientCertificates");
    for (int i = 0; i < certs.getSize(); i++) {
      NamedList item = (NamedList)certs.valueAt(i);
      item.setValue("Name", AppInfo.sanitize((String)item.valueOf("Name")));
      item.setValue("IssuedTo", AppInfo.sanitize((String)item.valueOf("IssuedTo")));
      item.setValue("IssuedBy", AppInfo.sanitize((String)item.valueOf("IssuedBy")));
      item.setValue("ValidFrom", formatDate((Date)item.valueOf("ValidFrom")));
      item.setValue("ExpiresOn", formatDate((Date)item.valueOf("ExpiresOn")));
      item.add(i + 1, "Index");
    }
    report.add(certs.getSize(), "ClientCertificatesCount");

    NamedList vpns = (NamedList)report.valueOf("VpnProfiles");
    for (int i = 0; i < vpns.getSize(); i++) {
      NamedList item = (NamedList)vpns.valueAt(i);
      item.setValue("Name", AppInfo.sanitize((String)item.valueOf("Name")));
      item.setValue("Server", AppInfo.sanitize((String)item.valueOf("Server")));
      item.setValue("Username", AppInfo.sanitize((String)item.valueOf("Username")));
      // The password, the L2TP secret and the IPsec pre-shared key are masked instead of
      // sanitized, while the certificate names next to them are shown.
      item.setValue("Password", maskSecret((String)item.valueOf("Password")));
      item.setValue("L2TPSecret", maskSecret((String)item.valueOf("L2TPSecret")));
      item.setValue("IPSecPSK", maskSecret((String)item.valueOf("IPSecPSK")));
      item.setValue("IPSecCACert", AppInfo.sanitize((String)item.valueOf("IPSecCACert")));
      item.setValue("IPSecUserCert", AppInfo.sanitize((String)item.valueOf("IPSecUserCert")));
      item.add(i + 1, "Index");
    }
    report.add(vpns.getSize(), "VpnProfilesCount");

    NamedList nets = (NamedList)report.valueOf("WifiNetworks");
    for (int i = 0; i < nets.getSize(); i++) {
      NamedList item = (NamedList)nets.valueAt(i);
      item.setValue("Name", AppInfo.sanitize((String)item.valueOf("Name")));
      item.setValue("EapUserID", AppInfo.sanitize((String)item.valueOf("EapUserID")));
      item.setValue("EapAnonID", AppInfo.sanitize((String)item.valueOf("EapAnonID")));
      item.setValue("EapCACert", AppInfo.sanitize((String)item.valueOf("EapCACert")));
      item.setValue("EapUserCert", AppInfo.sanitize((String)item.valueOf("EapUserCert")));
      item.add(i + 1, "Index");
    }
    report.add(nets.getSize(), "WifiNetworksCount");

    NamedList emailAccounts = (NamedList)report.valueOf("EmailAccounts");
    for (int i = 0; i < emailAccounts.getSize(); i++) {
      NamedList item = (NamedList)emailAccounts.valueAt(i);
      item.setValue("DisplayName", AppInfo.sanitize((String)item.valueOf("DisplayName")));
      item.setValue("EmailAddress", AppInfo.sanitize((String)item.valueOf("EmailAddress")));
      item.setValue("SenderName", AppInfo.sanitize((String)item.valueOf("SenderName")));
      // Newlines are turned into <br> only after sanitizing, so the inserted tags are not passed
      // through sanitize but the signature's own text is.
      item.setValue("SignatureText", AppInfo.sanitize((String)item.valueOf("SignatureText")).replace("\n", "<br>"));
      item.setValue("IncomingProtocol", AppInfo.sanitize((String)item.valueOf("IncomingProtocol")));
      item.setValue("IncomingServer", AppInfo.sanitize((String)item.valueOf("IncomingServer")));
      item.setValue("IncomingUsername", AppInfo.sanitize((String)item.valueOf("IncomingUsername")));
      item.setValue("OutgoingProtocol", AppInfo.sanitize((String)item.valueOf("OutgoingProtocol")));
      item.setValue("OutgoingServer", AppInfo.sanitize((String)item.valueOf("OutgoingServer")));
      item.setValue("OutgoingUsername", AppInfo.sanitize((String)item.valueOf("OutgoingUsername")));
      item.add(i + 1, "Index");
    }
    report.add(emailAccounts.getSize(), "EmailAccountsCount");

    NamedList exchangeAccounts = (NamedList)report.valueOf("ExchangeAccounts");
    for (int i = 0; i < exchangeAccounts.getSize(); i++) {
      NamedList item = (NamedList)exchangeAccounts.valueAt(i);
      item.setValue("DisplayName", AppInfo.sanitize((String)item.valueOf("DisplayName")));
      item.setValue("EmailAddress", AppInfo.sanitize((String)item.valueOf("EmailAddress")));
      item.setValue("SenderName", AppInfo.sanitize((String)item.valueOf("SenderName")));
      item.setValue("SignatureText", AppInfo.sanitize((String)item.valueOf("SignatureText")).replace("\n", "<br>"));
      item.setValue("IncomingProtocol", AppInfo.sanitize((String)item.valueOf("IncomingProtocol")));
      item.setValue("IncomingServer", AppInfo.sanitize((String)item.valueOf("IncomingServer")));
      item.setValue("IncomingUsername", AppInfo.sanitize((String)item.valueOf("IncomingUsername")));
      item.setValue("OutgoingProtocol", AppInfo.sanitize((String)item.valueOf("OutgoingProtocol")));
      item.setValue("OutgoingServer", AppInfo.sanitize((String)item.valueOf("OutgoingServer")));
      item.setValue("OutgoingUsername", AppInfo.sanitize((String)item.valueOf("OutgoingUsername")));
      item.add(i + 1, "Index");
    }
    report.add(exchangeAccounts.getSize(), "ExchangeAccountsCount");

    // The device and app details wrap the report, and the template reaches the report under the
    // name "Status".
    NamedList info = buildInfoBundle();
    info.add(report, "Status");

    String encoding = null;
    String value = request.getHeader("Accept-Encoding");
    // gzip is chosen only when the client lists it in Accept-Encoding; otherwise a null encoding
    // is passed to sendTemplate.
    if (AppInfo.containsToken(value, "gzip")) {
      encoding = "gzip";
    }
    host.sendTemplate(ous, "/samsung/index.html", info, encoding);
}

  /**
   * Reads the host app and device details from the underscore-prefixed keys of the configuration,
   * through settings.
   */
  private NamedList buildInfoBundle()
  {
    NamedList result = new NamedList();

    // PluginPath carries getPath, which is "/samsung/".
    result.add(getName(), "PluginName");
    result.add(getPath(), "PluginPath");

    result.add(settings.getString("_app_name"), "HostName");
    result.add(settings.getString("_app_package"), "HostPackage");
    result.add(settings.getString("_app_version"), "HostVersion");

    result.add(settings.getString("_device_id"), "DeviceID");
    result.add(settings.getString("_device_phone"), "DevicePhone");
    result.add(settings.getString("_device_serial"), "DeviceSerial");

    result.add(settings.getString("_device_cpu"), "DeviceCPU");
    result.add(settings.getString("_device_build"), "DeviceBuild");
    result.add(settings.getString("_device_level"), "DeviceLevel");
    result.add(settings.getString("_device_maker"), "DeviceMaker");
    result.add(settings.getString("_device_model"), "DeviceModel");
    result.add(settings.getString("_device_version"), "DeviceVersion");

    return result;
  }

  @Override
  public Object read(SoapRequest request) throws SoapException
  {
    Object response = null;

    // The Samsung GetStatus call and the Recorder RecordSamsungStatus call both get the same
    // report; any other namespace and name pair throws a SoapException.
    if (request.getNamespace().equals("urn:Samsung") &&
        request.getName().equals("GetStatus")) {
      response = controller.buildReport();
    }
    else if (request.getNamespace().equals("urn:Recorder") &&
      request.getName().equals("RecordSamsungStatus")) {
      response = controller.buildReport();
    }
    else {
      throw new SoapException("Unsupported Method");
    }

    return response;
  }

  @Override
  public void handleStream(HttpRequest request, InputStream ins, OutputStream ous) throws IOException
  {
    // The path is normalized first, so the comparisons match the output of AppInfo.normalizePath.
    // The three routes here must stay in step with accepts(HttpRequest).
    String path = AppInfo.normalizePath(request.getResource());
    if (path.equals("/samsung/")) {
      writeStatus(request, ins, ous);
    }
    else if (path.equals("/samsung/index.html")) {
      writeStatus(request, ins, ous);
    }
    else if (path.equals("/samsung/soap/")) {
      // The SOAP path hands the request to the host, together with this object as the Decoder
      // whose read answers the call.
      host.service(request, ins, ous, this);
    }
    else {
      host.sendStatus(ous, 404);
    }
  }

  @Override
  public void attach(String name, ServerHost host)
  {
    // A null or empty name keeps the current plugin name.
    if (name != null && name.length() > 0) {
      this.pluginName = name;
    }

    this.host = host;
    // The order matters: settings need the host's config, and the reporter needs both the host and
    // the settings. PolicySettings throws a NullPointerException if getConfig returns null, and an
    // SdkException from a bad policy value propagates out of attach.
    this.settings = new PolicySettings(this.host.getConfig());
    this.controller = new PolicyReporter(this.host, this.settings);
  }

  @Override
  public boolean accepts(HttpRequest request)
  {
    boolean result = false;

    String path = AppInfo.normalizePath(request.getResource());
    if (path.equals("/samsung/")) {
      result = true;
    }
    else if (path.equals("/samsung/index.html")) {
      result = true;
    }
    else if (path.equals("/samsung/soap/")) {
      result = true;
    }

    return result;
  }

  @Override
  public boolean accepts(String action)
  {
    boolean result = false;

    // The action is split into tokens, and it is claimed only when the first token is "samsung"
    // and a second token follows, so a lone "samsung" is not claimed.
    String[] path = AppInfo.split(action);
    if (path.length > 1 && path[0].equals("samsung")) {
      result = true;
      // Accepting a "wipe" action also resets the reporter's version markers, so this check has a
      // side effect.
      if (path[1].equals("wipe")) {
        controller.resetVersionMarkers();
      }
    }

    return result;
  }

  @Override
  public Object getAttribute(String name) {
    Object result = null;

    // Only "Status" is answered; any other name, compared case-sensitively, returns null.
    if (name.equals("Status")) {
      result = controller.buildReport();
    }

    return result;
  }

  @Override
  public String getPath()
  {
    return "/samsung/";
  }

  @Override
  public void start() {
    // The null check lets start and stop be called before attach without failing.
    if (controller != null) {
      controller.start();
    }
  }

  @Override
  public void stop() {
    if (controller != null) {
      controller.stop();
    }
  }
}
