package com.wellelix.android.athena.plugin.installer;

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
 * Serves the installer under /installer/. Requests for the index resources get a template page
 * built from the plugin info and the PackageInstaller status. The soap resource is handed to the
 * session's SOAP service, which calls read() back, and every other resource gets a 404. attach()
 * must run before any handler method, because it creates the session, settings and
 * PackageInstaller those methods use. start() and stop() just forward to that PackageInstaller.
 */
public class InstallerPlugin extends AbstractHandler implements Decoder {

  private static String defaultName = "Installer";

  private String pluginName = defaultName;
  private ServerHost session = null;
  private PluginSettings options = null;
  private PackageInstaller downloadManager = null;

  /**
   * A non-positive time yields an empty string, so a package with no download time shows a blank.
   * Other times use US English month names, a 12-hour clock and the time zone.
   */
  private static String formatDate(Date value) {
    String result = "";
    if (value.getTime() > 0) {
      SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US);
      result = formatter.format(value);
    }
    return result;
  }

  /**
   * Rewrites each package's fields in place before rendering. Each string passes through
   * AppInfo.escape, and DownloadTime is replaced by its formatted text. The page therefore
   * receives display-ready values under the same keys.
   */
  private void writeIndexPage(HttpRequest request, InputStream istream, OutputStream ostream) throws IOException {
    NamedList status = downloadManager.getInstallerStatus();
    NamedList packages = (NamedList)status.valueOf("Packages");
    for (int index = 0; index < packages.getSize(); index++) {
      NamedList packageStatus = (NamedList)packages.valueAt(index);
      packageStatus.setValue("PackageName", AppInfo.escape((String)packageStatus.valueOf("PackageName")));
      packageStatus.setValue("PackageVersion", AppInfo.escape((String)packageStatus.valueOf("PackageVersion")));
      packageStatus.setValue("PackageLocation", AppInfo.escape((String)packageStatus.valueOf("PackageLocation")));
      packageStatus.setValue("InstalledVersion", AppInfo.escape((String)packageStatus.valueOf("InstalledVersion")));
      packageStatus.setValue("DownloadTime", formatDate((Date)packageStatus.valueOf("DownloadTime")));
      packageStatus.setValue("DownloadResult", AppInfo.escape((String)packageStatus.valueOf("DownloadResult")));
    }
    NamedList values = buildPluginInfo();
    values.add(status, "Status");
    String encoding = null;
    String header = request.getHeader("Accept-Encoding");
    // The page is compressed only when the client's Accept-Encoding lists gzip.
    if (AppInfo.containsToken(header, "gzip")) {
      encoding = "gzip";
    }
    session.sendTemplate(ostream, "/installer/index.html", values, encoding);
  }

  /**
   * Gathers the plugin name and path plus host-app and device facts read from configuration keys.
   */
  private NamedList buildPluginInfo() { 
    NamedList list = new NamedList();
    list.add(this.getName(), "PluginName");
    list.add(this.getPath(), "PluginPath");
    list.add(options.getString("_app_name"), "HostName");
    list.add(options.getString("_app_package"), "HostPackage");
    list.add(options.getString("_app_version"), "HostVersion");
    list.add(options.getString("_device_id"), "DeviceID");
    list.add(options.getString("_device_phone"), "DevicePhone");
    list.add(options.getString("_device_serial"), "DeviceSerial");
    list.add(options.getString("_device_cpu"), "DeviceCPU");
    list.add(options.getString("_device_build"), "DeviceBuild");
    list.add(options.getString("_device_level"), "DeviceLevel");
    list.add(options.getString("_device_maker"), "DeviceMaker");
    list.add(options.getString("_device_model"), "DeviceModel");
    list.add(options.getString("_device_version"), "DeviceVersion");
    return list;
  }

  @Override
  public Object read(SoapRequest request) throws SoapException {
    // Only GetStatus in the urn:Installer namespace is served; any other call raises a
    // SoapException.
    if (!request.getNamespace().equals("urn:Installer") || !request.getName().equals("GetStatus"))
      throw new SoapException("Unsupported Method");
    return downloadManager.getInstallerStatus();
  }

  @Override
  public String getName() {
    return pluginName;
  }

  @Override
  public void handleStream(HttpRequest request, InputStream istream, OutputStream ostream) throws IOException {
    // The path is normalized before matching, and this list must stay in step with
    // accepts(HttpRequest). Both /installer/ and /installer/index.html render the same page.
    String resource = AppInfo.normalizePath(request.getResource());
    if (resource.equals("/installer/"))
      writeIndexPage(request, istream, ostream);
    else if (resource.equals("/installer/index.html"))
      writeIndexPage(request, istream, ostream);
    else if (resource.equals("/installer/soap/"))
      session.service(request, istream, ostream, this);
    else
      session.sendStatus(ostream, 404);
  }

  @Override
  public void attach(String name, ServerHost session) {
    // A null or empty name keeps the default name "Installer".
    if ((name != null) && (name.length() > 0))
      this.pluginName = name;
    this.session = session;
    // The settings are validated here; invalid configuration makes attach throw before a
    // PackageInstaller exists.
    this.options = new PluginSettings(this.session.getConfig());
    this.downloadManager = new PackageInstaller(this.session, this.options);
  }

  @Override
  public boolean accepts(HttpRequest request) {
    String resource = AppInfo.normalizePath(request.getResource());
    return resource.equals("/installer/")
      || resource.equals("/installer/index.html")
      || resource.equals("/installer/soap/");
  }

  @Override
  public boolean accepts(String path) {
    // Accepts a path whose split form has more than one part and whose first part is "installer".
    String[] parts = AppInfo.split(path);
    return (parts.length > 1) && (parts[0].equals("installer"));
  }

  @Override
  public Object getAttribute(String name) {
    Object result = null;
    // "Status" is the only attribute recognized; any other name returns null.
    if (name.equals("Status"))
      result = downloadManager.getInstallerStatus();
    return result;
  }

  @Override
  public String getPath() {
    return "/installer/";
  }

  @Override
  public void start() {
    // Before attach() there is no PackageInstaller, so start() and stop() do nothing.
    if (downloadManager != null)
      downloadManager.start();
  }

  @Override
  public void stop() {
    if (downloadManager != null)
      downloadManager.stop();
  }

}
