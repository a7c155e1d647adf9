package com.wellelix.android.athena.plugin.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.ChunkedOutputStream;
import com.wellelix.android.athena.core.Decoder;
import com.wellelix.android.athena.core.HttpRequest;
import com.wellelix.android.athena.core.HttpResponse;
import com.wellelix.android.athena.core.KeyValueStore;
import com.wellelix.android.athena.core.SoapRequest;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.SoapException;
import com.wellelix.android.athena.core.WildcardMatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////

//-----------------------------------------------------------------------------
// AppsPlugin
//-----------------------------------------------------------------------------
/**
 * Web Plugin to show the list of installed applications and their properties.
 */
public class AppsPlugin extends AbstractHandler implements Decoder
{
    // Object data
    private static String defaultName = "Applications";
    /**
     * Stays "Applications" unless attach supplies a non-empty name; getName returns this
     * value.
     */
    private String        name  = defaultName;
    /**
     * host, hostInfo and context stay null until attach runs, so every handler and
     * buildAppList need attach to have been called first.
     */
    private ServerHost    host  = null;
    private KeyValueStore hostInfo = null;
    private Context       context = null;

    //-------------------------------------------------------------------------
    // buildAppList
    //-------------------------------------------------------------------------
    /**
     * Get the info on the selected or all apps as a NamedList.
     * @return  A list of NamedList items.
     */
    private NamedList buildAppList(String sort, String filter,
                                   boolean system)
    {
        // Builds one NamedList of fourteen fields per shown app. sort is the NamedList key the
        // comparator orders by. filter holds wildcard patterns matched against package names.
        // system includes apps flagged as system apps.
        PackageManager pm = context.getPackageManager();
        PackageSizeReader sizeReader = new PackageSizeReader(pm);
        // GET_PERMISSIONS is what makes requestedPermissions filled in; without it every
        // Permissions list would come back empty.
        List<PackageInfo> rawApps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        ArrayList appList = new ArrayList(rawApps.size());
        // When the split yields no entries, no package filtering is applied.
        String[] filters = AppInfo.splitValues(filter);

        // Look at each installed app
        for (PackageInfo info : rawApps)
        {
            // Include only apps that are visible
            ApplicationInfo appInfo = info.applicationInfo;
            // Packages without an ApplicationInfo are always skipped, and system-flagged apps are
            // shown only when system is true.
            boolean show = (appInfo != null && (system || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0));
            if (show)
            {
                // Get the app package
                String pkg = info.packageName;
                // The package name is the size lookup key and the sort tie-breaker, so entries
                // without one are dropped.
                if (pkg == null  ||  pkg.length() == 0)
                    continue;

                // If filters, check that this package is included
                if (filters.length > 0)
                {
                    // Do not include this app unless there is a match
                    show = false;
                    // One matching pattern is enough to include the package.
                    for (String pattern : filters)
                    {
                        if (WildcardMatcher.matches(pkg, pattern))
                        {
                            show = true;
                            break;
                        }
                    }
                    if (!show)
                        continue;
                }
                
                // Extract the interesting parts of the info
                int version = info.versionCode;
                String versionName = info.versionName;
                if (versionName == null)
                    versionName = "";

                // Get the first install and last update dates
                Date firstInstall = null;
                Date lastUpdate   = null;
                // The install and update times are read by field name through reflection. If a
                // field is absent or unreadable, the exception is swallowed and the date stays
                // null, so it falls back to the file date below.
                try
                {
                    Field installField = info.getClass().getField("firstInstallTime");
                    firstInstall = new Date(installField.getLong(info));
                }
                catch (Exception xx)
                    {  }
                try
                {
                    Field updateField = info.getClass().getField("lastUpdateTime");
                    lastUpdate   = new Date(updateField.getLong(info));
                }
                catch (Exception xx)
                    {  }

                // Get the other fields as strings
                String appName = null;
                // Falls back to the package name when no label is available, so AppName is always
                // a String.
                CharSequence label = appInfo.loadLabel(pm);
                if (label != null)
                    appName = label.toString();
                if (appName == null)
                    appName = pkg;
                String dataDir = appInfo.dataDir;
                if (dataDir == null)
                    dataDir = "";
                String sourceDir = appInfo.sourceDir;
                if (sourceDir == null)
                    sourceDir = "";
                String publicSourceDir = appInfo.publicSourceDir;
                if (publicSourceDir == null)
                    publicSourceDir = "";
                int targetLevel = appInfo.targetSdkVersion;
                
                // Get the requested permissions
                NamedList permissions = new NamedList();
                if (info.requestedPermissions != null)
                {
                    for (String perm : info.requestedPermissions)
                    {
                        // Null or empty permission names are left out.
                        if (perm != null  &&  perm.length() > 0)
                            permissions.add(perm, "string");
                    }
                }

                // Fix any invalid dates
                Date when = null;
                // The fallback date is the public source file's modification time.
                // File.lastModified returns 0 for a missing file, so an empty path yields the 1970
                // epoch.
                try
                    {  when = new Date(new File(publicSourceDir).lastModified());  }
                catch (Exception xx)
                    {  }
                // Keeps the epoch fallback if the file date could not be built.
                if (when == null)
                    when = new Date(0L);
                if (firstInstall == null)
                    firstInstall = when;
                if (lastUpdate == null)
                    lastUpdate = when;

                // Get the application size
                long codeSize  = -1;
                long dataSize  = -1;
                long cacheSize = -1;
                // Waits up to 1000 ms per package. If the platform never answers, 50 listed apps
                // can take about 50 seconds.
                PackageStats stats = sizeReader.getPackageStats(pkg, 1000);
                if (stats != null)
                {
                    codeSize  = stats.codeSize;
                    dataSize  = stats.dataSize;
                    cacheSize = stats.cacheSize;
                }

                // Build the structure for this app
                NamedList list = new NamedList();
                // The comparator and serveAppsPage look these fields up by these exact keys.
                list.add(pkg,         "PackageName");
                list.add(version,     "VersionCode");
                list.add(versionName, "VersionName");
                list.add(firstInstall,"FirstInstall");
                list.add(lastUpdate,  "LastUpdate");
                list.add(appName,     "AppName");
                list.add(dataDir,     "DataPath");
                list.add(sourceDir,   "SourcePath");
                list.add(publicSourceDir, "PublicPath");
                list.add(targetLevel, "TargetLevel");
                list.add(permissions, "Permissions");
                list.add(codeSize,    "CodeSize");
                list.add(dataSize,    "DataSize");
                list.add(cacheSize,   "CacheSize");
                appList.add(list);
            }
        }

        // Sort the list by the requested key, then by package name
        Collections.sort(appList, new AppInfoComparator(sort));

        // Wrap the list of applications in an outer shell
        NamedList finalList = new NamedList();
        // Every entry uses the same key "AppInfo", so callers read entries by index (valueAt), not
        // by name.
        for (Object object : appList)
        {
            NamedList list = (NamedList)object;
            finalList.add(list, "AppInfo");
        }
        return(finalList);
    }

    //-------------------------------------------------------------------------
    // serveAppsPage  (PRIVATE)
    //-------------------------------------------------------------------------
    /**
     * Generate the apps page for this request.
     * @param request The originating request.
     * @param in The client input stream.
     * @param out The client output stream.
     * @throws IOException if the connection was closed.
     */
    private void serveAppsPage(HttpRequest request,
                               InputStream in, OutputStream out)
        throws IOException
    {
        // Parse the properties from the URL parameters: sort=(name,package)
        // system=(hide,show), and icons=(hide,show)
        String resource = request.getResource();
        // Missing or unrecognized values fall back to sorting by name, hiding system apps and
        // hiding icons.
        String params = AppInfo.queryOf(resource);
        // sort is the NamedList key handed to the comparator; sortParam is the URL value echoed
        // back to the page.
        String sort = "AppName";
        String sortParam = "name";
        if (AppInfo.getParam(params, "sort").equalsIgnoreCase("package"))
        {
            sort = "PackageName";
            sortParam = "package";
        }
        String systemParam = "hide";
        if (AppInfo.getParam(params, "system").equalsIgnoreCase("show"))
            systemParam = "show";
        String iconsParam = "hide";
        if (AppInfo.getParam(params, "icons").equalsIgnoreCase("show"))
            iconsParam = "show";
        // SimpleDateFormat is not thread-safe, so each request makes its own.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Get the list of installed apps, formatting the items that would
        // produce variable size html
        NamedList appList = buildAppList(sort, null, systemParam.equals("show"));
        // No filter is passed, so the page lists every app allowed by the system setting. The loop
        // below overwrites each Date and long field with its display string.
        int count = appList.getSize();
        for (int i = 0; i < count; i++)
        {
            // Get the app info obect
            NamedList app = (NamedList)appList.valueAt(i);
            
            // Format the name by escaping any special characters
            Object name = app.valueOf("AppName");
            // The cast holds because buildAppList always stores a String for AppName.
            app.setValue("AppName", AppInfo.escapeHtml((String)name));

            // Fix the date fields
            Object date = app.valueOf("FirstInstall");
            app.setValue("FirstInstall", dateFormat.format((Date)date));
            date = app.valueOf("LastUpdate");
            app.setValue("LastUpdate", dateFormat.format((Date)date));

            // Change the size data to a clean string          
            String size = app.valueOf("CodeSize").toString();
            // Sizes reach formatSize as strings, including "-1" for an unknown size.
            app.setValue("CodeSize", AppInfo.formatSize(size));
            size = app.valueOf("DataSize").toString();
            app.setValue("DataSize", AppInfo.formatSize(size));
            size = app.valueOf("CacheSize").toString();
            app.setValue("CacheSize", AppInfo.formatSize(size));
        }

        // Add the apps and the page parameters to the full list
        // (hostInfo + apps)
        NamedList fullList = buildHostInfo();
        fullList.add(appList, "AppList");
        fullList.add(count, "AppCount");
        fullList.add(sortParam, "SortParam");
        fullList.add(systemParam, "SystemParam");
        fullList.add(iconsParam, "IconsParam");
        // Each setting is also exposed as a pair of booleans, one per allowed value. Exactly one
        // of each pair is true.
        fullList.add(sortParam.equals("name"), "SortParamName");
        fullList.add(sortParam.equals("package"), "SortParamPackage");
        fullList.add(systemParam.equals("show"), "SystemParamShow");
        fullList.add(systemParam.equals("hide"), "SystemParamHide");
        fullList.add(iconsParam.equals("show"), "IconsParamShow");
        fullList.add(iconsParam.equals("hide"), "IconsParamHide");

        // Start the response, specifying gzip is supported and is wanted
        String contentEncoding = null;
        // contentEncoding stays null, meaning uncompressed, unless the client's Accept-Encoding
        // allows gzip.
        String acceptEncoding = request.getHeader("Accept-Encoding");
        if (AppInfo.acceptsEncoding(acceptEncoding, "gzip"))
            contentEncoding = "gzip";

        // Build and send the page
        host.sendTemplate(out, "/apps/index.html",
                       fullList, contentEncoding);        
    }

    //-------------------------------------------------------------------------
    // serveIcon  (PRIVATE)
    //-------------------------------------------------------------------------
    /**
     * Generate an icon for an application.
     * @param request The originating request.
     * @param in The client input stream.
     * @param out The client output stream.
     * @throws IOException if the connection was closed.
     */
    private void serveIcon(HttpRequest request,
                               InputStream in, OutputStream out)
        throws IOException
    {
        // Parse the properties from the URL parameters: name=(package)
        // and size (up to 96), defaulting to 24
        String resource = request.getResource();
        String params = AppInfo.queryOf(resource);
        String name = AppInfo.getParam(params, "name");
        // A missing or non-numeric size parses to 0 and becomes 24. Larger values are capped, so
        // size=200 gives 96.
        int size = AppInfo.parseInt(AppInfo.getParam(params, "size"), 0);
        if (size <= 0)
            size = 24;
        else if (size > 96)
            size = 96;
        
        // Get the application icon drawable
        Bitmap bmp = null;
        try
        {
            // An unknown package, or an icon that is not a BitmapDrawable (such as an adaptive or
            // vector icon), throws here. That leaves bmp null and the client gets a 404.
            BitmapDrawable icon =
                (BitmapDrawable)context.getPackageManager().getApplicationIcon(name);
            bmp = icon.getBitmap();
        }
        catch (Exception xx)
            {   }
        if (bmp == null)
        {
            host.sendStatus(out, 404);
            return;
        }

        // Scale the application icon to the requested size
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, size, size, true);

        // Save the scaled bitmap
        ChunkedOutputStream png = new ChunkedOutputStream();
        // The whole PNG is buffered so Content-Length is known before the body is sent. PNG is
        // lossless, so the quality value 100 has no effect.
        scaled.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Make the expiration date 1-day in the future
        Date now = new Date();
        // 86400000 ms = 24 × 60 × 60 × 1000, one day.
        Date expires = new Date(now.getTime() + 86400000L);

        // Send the response
        HttpResponse response = new HttpResponse();
        response.setStatusCode(200);
        response.setMessage(HttpResponse.reasonPhrase(200));
        response.setProtocol("HTTP/1.0");
        response.addHeader("Date", AppInfo.formatHttpDate(now));
        response.addHeader("Expires", AppInfo.formatHttpDate(expires));
        response.addHeader("Content-Type", "image/png");
        response.addHeader("Content-Length", Integer.toString(png.getSize()));
        // Status line and headers must go out before the buffered image body.
        response.write(out);
        png.writeTo(out);
        out.flush();
    }

    //-------------------------------------------------------------------------
    // buildHostInfo  (PRIVATE)
    //-------------------------------------------------------------------------
    /**
     * Build a NamedList of this plugin information.
     * @return  A NamedList of plugin and host fields.
     */
    private NamedList buildHostInfo()
    {
        // Add the plugin and host fields to the NamedList result
        NamedList fullList = new NamedList();
        // PluginPath carries getPath, the served path "/apps/".
        fullList.add(getName(), "PluginName");
        fullList.add(getPath(), "PluginPath");
        // hostInfo comes from attach; these keys are read as strings from the host's
        // configuration.
        fullList.add(hostInfo.getString("_app_name"),       "HostName");
        fullList.add(hostInfo.getString("_app_package"),    "HostPackage");
        fullList.add(hostInfo.getString("_app_version"),    "HostVersion");
        fullList.add(hostInfo.getString("_device_id"),      "DeviceID");
        fullList.add(hostInfo.getString("_device_phone"),   "DevicePhone");
        fullList.add(hostInfo.getString("_device_serial"),  "DeviceSerial");
        fullList.add(hostInfo.getString("_device_cpu"),     "DeviceCPU");
        fullList.add(hostInfo.getString("_device_build"),   "DeviceBuild");
        fullList.add(hostInfo.getString("_device_level"),   "DeviceLevel");
        fullList.add(hostInfo.getString("_device_maker"),   "DeviceMaker");
        fullList.add(hostInfo.getString("_device_model"),   "DeviceModel");
        fullList.add(hostInfo.getString("_device_version"), "DeviceVersion");
        return(fullList);
    }

    //-------------------------------------------------------------------------
    // read
    //-------------------------------------------------------------------------
    /**
     * Read and decode an object contained in a message.
     * @param message   The generic message to read from.
     * @return  A new java object containing the decoded message.
     */
    @Override
    public Object read(SoapRequest message)
        throws SoapException
    {
        // This plugin's decoder only understands its methods
        String mime = message.getNamespace();
        // Only GetAppList under urn:Apps is handled; any other message ends in a SoapException.
        if ( mime.equals("urn:Apps")  &&
             message.getName().equals("GetAppList") )
        {
            // Attempt to gat the named parameters... some are optional
            String sort = null;
            String filter = null;
            boolean system = false;
            // Each parameter is optional. A missing value or one of the wrong type leaves the
            // default: null sort, null filter, system false. A null sort orders by package name
            // only.
            try
                {  sort = (String)message.getContent().valueOf("order");  }
            catch (Exception xx)
                {  }
            try
                {  filter = (String)message.getContent().valueOf("filter");  }
            catch (Exception xx)
                {  }
            try
                {  system = AppInfo.parseBoolean((String)message.getContent().valueOf("system"));  }
            catch (Exception xx)
                {  }
            // Unlike the web page, this returns the raw Date and long values, not formatted
            // strings.
            return(buildAppList(sort, filter, system));
        }

        // Not our message
        throw new SoapException("Unsupported Method");
    }

    //-------------------------------------------------------------------------
    // getName
    //-------------------------------------------------------------------------
    /**
     * Get the name of the decoder.
     * @return  The string name of this object.
     */
    @Override
    public String getName()
        {  return(name);  }

    //-------------------------------------------------------------------------
    // handleStream
    //-------------------------------------------------------------------------
    /**
     * Serve a request for one of this plugin's resources: the apps page,
     * an application icon or the SOAP service. Anything else gets a 404.
     *
     * @param   request The originating request.
     * @param   in      The client input stream.
     * @param   out     The client output stream.
     */
    @Override
    public void handleStream(HttpRequest request, InputStream in, OutputStream out)
        throws IOException
    {
        // Paths must match exactly, including the trailing slash, so "/apps" gets a 404. This list
        // must stay in step with accepts.
        String file = request.getResource();
        file = AppInfo.pathOf(file);
        if (file.equals("/apps/"))
            serveAppsPage(request, in, out);
        else if (file.equals("/apps/index.html"))
            serveAppsPage(request, in, out);
        else if (file.equals("/apps/icon.png"))
            serveIcon(request, in, out);
        else if (file.equals("/apps/soap/"))
            host.service(request, in, out, this);
        else
            host.sendStatus(out, 404);
    }

    //-------------------------------------------------------------------------
    // attach
    //-------------------------------------------------------------------------
    /**
     * A method to get information from the host.
     *
     * @param   name    The name of the plugin instance being set.
     * @param   host    The server host interface object.
     */
    @Override
    public void attach(String name, ServerHost host)
    {
        // Keep the name if given, the host and its config and context
        if (name != null  &&  name.length() > 0)
            this.name = name;
        // host must not be null, since its config and context are read from it immediately.
        this.host = host;
        hostInfo = host.getConfig();
        context = host.getContext();
    }

    //-------------------------------------------------------------------------
    // accepts
    //-------------------------------------------------------------------------
    /**
     * This method will determine if the plugin is interested in this
     * request.
     *
     * @param   request The originating request.
     * @return  true if the plugin is interested.
     */
    @Override
    public boolean accepts(HttpRequest request)
    {
        String file = request.getResource();
        file = AppInfo.pathOf(file);
        // Same four paths that handleStream dispatches on.
        boolean match = (file.equals("/apps/")            ||
                         file.equals("/apps/index.html")  ||
                         file.equals("/apps/icon.png")    ||
                         file.equals("/apps/soap/"));
        return(match);
    }
  
    //-------------------------------------------------------------------------
    // getAttribute
    //-------------------------------------------------------------------------
    /**
     * Get a named attribute of the plugin, such as the app list.
     *
     * @return  The attribute value, or null if not recognized.
     */
    @Override
    public Object getAttribute(String urn)
    {
        // The attribute must be one we recognize
        Object result = null;
        // The first value must be "AppList". Optional second, third and fourth values give the
        // sort key, filter and system flag by position.
        String[] vals = AppInfo.splitValues(urn);
        if (vals.length > 0)
        {
            if (vals[0].equals("AppList"))
            {
                // Get cooperating values
                String sort = null;
                String filter = null;
                boolean system = false;
                if (vals.length > 1)
                    sort = vals[1];
                if (vals.length > 2)
                    filter = vals[2];
                if (vals.length > 3)
                    system = AppInfo.parseBoolean(vals[3], false);
                result = buildAppList(sort,filter, system);
            }
        }
        // null for any attribute other than AppList, including an empty urn.
        return(result);
    }

    //-------------------------------------------------------------------------
    // getPath
    //-------------------------------------------------------------------------
    /**
     * Return the path served by the plugin.
     * @return A <code>String</code> object with the plugin path.
     */
    @Override
    public String getPath()
        {  return("/apps/");  }
}
////////////////////////////////////////////////////////////////////////////////
