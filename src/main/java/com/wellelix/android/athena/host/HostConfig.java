/*
 * Builds one key-value store from a bundled XML asset, optional XML files in app storage and
 * device facts, then turns it into typed settings objects. The constructor fixes the order: the
 * asset config.xml, then the private and external storage files, each overriding keys set before
 * it, then device values under underscore keys, then token expansion of every value. Only after
 * that are the settings and entry objects built, and they read the finished values back through
 * getString. All keys are kept lowercased in one sorted map, which the entry classes reach through
 * their host reference. Two options are finally copied into HostDatabase.
 */
package com.wellelix.android.athena.host;

import android.content.Context;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.EncryptionHelper;
import com.wellelix.android.athena.core.KeyValueStore;
import com.wellelix.android.athena.core.Logger;
import com.wellelix.android.athena.core.SdkException;
import com.wellelix.android.athena.core.WildcardMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads the configuration information.
 */
class HostConfig implements KeyValueStore {

    // PRIVATE MEMBERS

    private Logger logger = null;

    /**
     * Sorted map from lowercased key to string value. It is filled during construction, and every
     * lookup, wildcard search and token expansion reads it.
     */
    private Map values = null;

    private OptionSettings options = null;

    private TunnelSettings tunnel = null;

    private ListenSettings listen = null;

    private List plugins = null;

    private List certs = null;

    private List headers = null;

    private List users = null;

    private List levels = null;

    private List resources = null;

    // CONSTRUCTORS - create a new instance

    /**
     * Loads the configuration data.
     */
    public HostConfig(Context context) {
        String key, arr[];
        List list;
        if (context == null)
            throw new NullPointerException();
        logger = HostLogger.getLogger(context);

        // Init attributes.
        values = new TreeMap();

        // Check for configuration files.
        loadAssetConfig(context);
        // Keys in files read after the asset replace the asset's values, because setValue
        // overwrites entries. Device values come last, and their underscore keys cannot be set
        // from config files.
        loadConfigFiles(context);
        addDeviceValues(context);

        // Expand resolved values.
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            key = (String) i.next();
            // Putting a new value for a key that already exists does not change the map's
            // structure, so this iteration stays valid. A token may refer to any key, including
            // device values, since all of them are present by now.
            values.put(key, expandTokens((String) values.get(key), 1));
        }

        // Create configuration objects.
        options = new OptionSettings(this, "host_option");
        tunnel = new TunnelSettings(this, "host_tunnel");
        listen = new ListenSettings(this, "host_listen");
        // Each list key names the entries to build. A name x in host_plugin gives the prefix
        // host_plugin_x, and the entry reads its own suffixed keys under that prefix. When a list
        // key is absent, splitList receives an empty string, and any invalid entry aborts the
        // whole constructor with SdkException.
        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_plugin"));
        for (int i = 0; i < arr.length; i++)
            list.add(new PluginConfigEntry(this, "host_plugin_"
                    + arr[i]));
        plugins = Collections.unmodifiableList(list);

        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_cert"));
        for (int i = 0; i < arr.length; i++)
            list.add(new CertEntry(this, "host_cert_" + arr[i]));
        certs = Collections.unmodifiableList(list);

        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_header"));
        for (int i = 0; i < arr.length; i++)
            list.add(new HeaderEntry(this, "host_header_"
                    + arr[i]));
        headers = Collections.unmodifiableList(list);

        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_user"));
        for (int i = 0; i < arr.length; i++)
            list.add(new HostEntry(this, "host_user_"
                    + arr[i]));
        users = Collections.unmodifiableList(list);

        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_level"));
        for (int i = 0; i < arr.length; i++)
            list.add(new LevelEntry(this, "host_level_" + arr[i]));
        levels = Collections.unmodifiableList(list);

        list = new ArrayList();
        arr = AppInfo.splitList(getString("host_resource"));
        for (int i = 0; i < arr.length; i++)
            list.add(new ResourceEntry(this, "host_resource_"
                    + arr[i]));
        resources = Collections.unmodifiableList(list);

        // Update library configuration.
        HostDatabase hostdb = HostDatabase.getInstance(context);
        // This runs after OptionSettings is built, so the stored values are the expanded ones. The
        // cache days are 7 when the option is absent.
        hostdb.setProperty("library_manifest_url", options
                .getLibraryManifestUrl());
        hostdb.setProperty("library_icon_cache_days", Integer
                .toString(options.getIconCacheDays()));

    }

    // PRIVATE METHODS

    /**
     * Expands any tokens in the specified value.
     */
    private String expandTokens(String value, int level) {
        // Replaces each {key} token with the value stored under that key, and expands the found
        // value recursively at level + 1. A doubled {{ yields one literal brace, and a u: prefix
        // in either case URL-encodes the expanded text. A closing brace outside a token is copied
        // unchanged. Example: with _app_name holding Demo, id={ _App_Name } becomes id=Demo,
        // because the token key is trimmed and lowercased.
        int begin, end, length;
        char ch;
        boolean encode;
        String result, key;
        if (value == null)
            throw new NullPointerException();
        // A value with no opening brace is returned unchanged, so the depth check applies only
        // when a brace is present.
        if (value.indexOf('{') >= 0) {

            // Check for cyclical expansion.
            if (level > 4)
                throw new SdkException("Cyclical Expansion Detected");

            // Getting here at level 5 means a chain of nested values that all contain tokens. A
            // self-referencing key such as a = {a} fails after four rounds instead of recursing
            // without end.
            length = value.length();
            StringBuilder sb = new StringBuilder(length);

            begin = 0;
            while (begin < length) {
                ch = value.charAt(begin);
                ++begin;
                if (ch == '{') {
                    // begin already points past the first brace, so a second brace right here is
                    // consumed as one literal brace.
                    if (begin < length && value.charAt(begin) == ch) {

                        // Literal brace...
                        ++begin;
                        sb.append(ch);

                    } else {

                        // Start token expansion.
                        end = value.indexOf('}', begin);
                        // An opening brace with no later closing brace is an error, not literal
                        // text.
                        if (end < 0)
                            throw new SdkException("Expected: }");
                        key = value.substring(begin, end);

                        // Process target encoding.
                        encode = false;
                        if (key.regionMatches(true, 0, "u:", 0, 2)) {
                            encode = true;
                            key = key.substring(2);
                        }

                        // Lookup value and continue.
                        key = key.trim().toLowerCase();
                        result = (String) values.get(key);
                        // An unknown key fails here, whereas getString would return an empty
                        // string for it.
                        if (result == null)
                            throw new SdkException("Invalid Token: " + key);

                        // Expand nested tokens.
                        result = expandTokens(result, level + 1);

                        // Apply encoding if necessary.
                        if (encode)
                            result = AppInfo.urlEncode(result);

                        // Add result and continue.
                        sb.append(result);
                        // Resume after the closing brace, so the token text itself is never
                        // copied.
                        begin = end + 1;

                    }
                } else {

                    // Normal character.
                    sb.append(ch);

                }
            }
            value = sb.toString();
        }
        return value;
    }

    /**
     * Parses device attributes.
     */
    private void addDeviceValues(Context context) {
        // Adds app and device facts under keys that start with an underscore. isValidKey rejects
        // such keys, so config files can neither set nor override them. The phone option is read
        // from the merged but not yet expanded values. Boolean.parseBoolean yields true only for
        // the text true, in any letter case, and otherwise the phone number is included.
        boolean phone;
        HostDatabase hostdb;
        if (context == null)
            throw new NullPointerException();

        phone = false;
        try {
            phone = Boolean
                    .parseBoolean(getString("host_option_restrict_phonenumber"));
        } catch (Exception ex) {
        }

        hostdb = HostDatabase.getInstance(context);
        values.put("_app_name", AppInfo.getAppName(context));
        values.put("_app_package", AppInfo.getAppPackage(context));
        values.put("_app_version", AppInfo.getAppVersion(context));
        values.put("_app_signers", AppInfo.getAppSigners(context));
        values.put("_device_id", AppInfo.getDeviceId(context));
        // When restricted, the key still exists but holds an empty string, so a token that refers
        // to it expands to nothing instead of failing as an invalid token.
        if (!phone)
            values.put("_device_phone", AppInfo.getDevicePhone(context));
        else
            values.put("_device_phone", "");
        values.put("_device_serial", AppInfo.getDeviceSerial());
        values.put("_device_cpu", AppInfo.getDeviceCpu());
        values.put("_device_build", AppInfo.getDeviceBuild());
        values.put("_device_level", AppInfo.getDeviceLevel());
        values.put("_device_maker", AppInfo.getDeviceMaker());
        values.put("_device_model", AppInfo.getDeviceModel());
        values.put("_device_version", AppInfo.getDeviceVersion());
        values.put("_device_flags", Integer.toString(AppInfo
                .getDeviceFlags(context)));
        values.put("_android_id", AppInfo.getAndroidId(context));
        values.put("_management_api", AppInfo.getManagementApi(context));
        values.put("_user_locale", Locale.getDefault().toString());
        values.put("_inet_addresses", AppInfo.getInetAddresses());
        // These copy HostDatabase properties as they are at construction time.
        values.put("_enroll_success", hostdb
                .getProperty("enroll_success"));
        values.put("_enroll_version", hostdb
                .getProperty("enroll_version"));
        values.put("_start_hard", hostdb
                .getProperty("start_hard"));
        values.put("_start_soft", hostdb
                .getProperty("start_soft"));
        values.put("_start_type", hostdb
                .getProperty("start_type"));
    }

    /**
     * Loads the specified file.
     */
    private void loadFile(File file, EncryptionHelper helper) {
        // Parses a config file if it exists, first passing the stream through the decryption
        // helper when one is given. Only an IOException from opening or decrypting is ignored.
        // Parse errors arrive already wrapped in SdkException by parseConfig, so they propagate.
        InputStream in;
        if (file != null && file.isFile()) {
            in = null;
            try {
                in = new FileInputStream(file);
                if (helper != null)
                    in = helper.decryptStream(in);
                parseConfig(in);
            } catch (IOException ex) {
                // Unreadable files are skipped.
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Parses the configuration file.
     */
    private void parseConfig(InputStream in) {
        // Reads a document whose root is config and whose children are either add elements, which
        // set the key attribute to the element's text, or empty remove elements, which delete
        // every key matching the key attribute as a wildcard pattern. Elements are applied in
        // document order, so a later add or remove overrides earlier ones, including those from
        // files read before. Parser and I/O errors are rethrown as SdkException.
        String tag, key, action;
        XmlPullParser parser;
        Iterator i;
        if (in == null)
            throw new NullPointerException();
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            if (!"config"
                    .equals((parser.nextTag() == XmlPullParser.START_TAG) ? parser
                            .getName()
                            : null))
                throw new XmlPullParserException(
                        "Expected <config>", parser, null);
            // nextTag skips whitespace and stops at the closing config tag. Non-whitespace text
            // between elements makes it throw.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                tag = parser.getName();
                if ("add".equals(tag)) {
                    action = "add";
                } else if ("remove".equals(tag)) {
                    action = "remove";
                } else {
                    action = null;
                }
                if (action == null)
                    throw new XmlPullParserException("Expected <add> or <remove>"
                            , parser, null
                    );
                key = parser.getAttributeValue(null, "key");
                if (key == null)
                    key = "";
                key = key.trim();
                if (key.length() == 0)
                    throw new XmlPullParserException("Missing Key", parser, null);
                if ("add".equals(action)) {
                    // nextText returns the element's text and leaves the parser on its end tag,
                    // which the require call below checks.
                    setValue(key, parser.nextText());
                } else {
                    // getStrings returns a separate array of matching keys, so removing keys from
                    // the map does not disturb this iteration.
                    for (i = Arrays.asList(getStrings(key)).iterator(); i
                            .hasNext();) {
                        key = (String) i.next();
                        if (!key.startsWith("_"))
                            setValue(key, null);
                    }
                    // Moves on to the closing remove tag. A remove element with content makes this
                    // call or the require check fail.
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, null, null);
            }
        } catch (IOException ex) {
            throw new SdkException(ex);
        } catch (XmlPullParserException ex) {
            throw new SdkException(ex);
        }
    }

    /**
     * Internal method for configuration loader.
     */
    private void setValue(String key, String value) {

        // Normalises the key the same way getString does, so HOST_Cert in XML and host_cert
        // address the same entry. A null value deletes the key.
        if (key == null)
            key = "";
        key = key.trim().toLowerCase();
        if (!isValidKey(key))
            throw new SdkException("Invalid Key: " + key);
        if (value != null)
            values.put(key, value);
        else
            values.remove(key);
    }

    /**
     * Loads the default config file from assets.
     */
    private void loadAssetConfig(Context context) {
        // The bundled config.xml is required. Unlike the storage files, any IOException here,
        // including a missing asset, becomes an SdkException.
        InputStream in;

        if (context == null)
            throw new NullPointerException();
        in = null;
        try {
            in = context.getAssets().open("config.xml");
            parseConfig(in);
        } catch (IOException ex) {
            throw new SdkException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Searches for a config file in the application storage area.
     */
    private void loadConfigFiles(Context context) {
        // Looks in an assets folder under the private files directory, then under the app's
        // external files directory. In each folder, an encrypted config.xml.des is used instead of
        // a plain config.xml, never both. The external folder is read second, so its keys win over
        // the private ones.
        File dir, file;
        if (context == null)
            throw new NullPointerException();

        // Check private storage directory.
        dir = context.getFilesDir();
        dir = new File(dir, "assets");
        file = new File(dir, "config.xml.des");
        if (file.isFile()) {
            loadFile(file, EncryptionHelper.getInstance(context));
        } else {
            // The parent is the same assets folder, so the plain file is looked for beside the
            // encrypted one.
            file = file.getParentFile();
            file = new File(file, "config.xml");
            loadFile(file, null);
        }

        // Check the app's own directory on external storage, which other apps cannot write.
        dir = context.getExternalFilesDir(null);
        dir = new File(dir, "assets");
        file = new File(dir, "config.xml.des");
        if (file.isFile()) {
            loadFile(file, EncryptionHelper.getInstance(context));
        } else {
            file = file.getParentFile();
            file = new File(file, "config.xml");
            loadFile(file, null);
        }
    }

    /**
     * Returns true if the specified key is valid.
     */
    private static boolean isValidKey(String value) {
        // Accepts a non-empty key that starts with an ASCII letter and continues with letters,
        // digits or underscores. The result is decided again for each character, and the loop
        // stops at the first failure. For example, host_cert_1 passes, while 1abc, _app and
        // host-cert fail. An empty or null key returns false because the loop never runs.
        int length;
        char ch;
        boolean result;
        length = (value != null) ? value.length() : 0;
        result = false;
        for (int i = 0; i < length; i++) {
            ch = value.charAt(i);
            if (ch >= 'A' && ch <= 'Z')
                result = true;
            else if (ch >= 'a' && ch <= 'z')
                result = true;
            else if (ch >= '0' && ch <= '9')
                result = (i > 0);
            else if (ch == '_')
                result = (i > 0);
            else
                result = false;
            if (!result)
                break;
        }
        return result;
    }

    // PUBLIC METHODS

    /**
     * Returns the Options configuration settings.
     */
    public OptionSettings getOptions() {
        return options;
    }

    /**
     * Returns the value with the given key, or an empty string if no value exists.
     *
     * @param key - the key to query.
     */
    @Override
    public String getString(String key) {
        // A blank key and an absent entry both yield an empty string, so callers test the length
        // rather than testing for null.
        String result;
        if (key == null)
            key = "";
        key = key.trim().toLowerCase();
        result = (key.length() > 0) ? (String) values.get(key) : null;
        return (result != null) ? result : "";
    }

    /**
     * Returns the Tunnel configuration settings.
     */
    public TunnelSettings getTunnel() {
        return tunnel;
    }

    // METHODS (KeyValueStore)

    /**
     * Returns the keys for the specified key pattern.
     *
     * @param pattern - the key pattern to match.
     */
    @Override
    public String[] getStrings(String pattern) {
        // A blank pattern becomes * and is passed to WildcardMatcher like any other pattern.
        // Matching keys come back in the map's sorted order, in a new array.
        List result;
        String key;
        if (pattern == null)
            pattern = "";
        pattern = pattern.trim().toLowerCase();
        if (pattern.length() == 0)
            pattern = "*";
        result = new ArrayList();
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            key = (String) i.next();
            if (WildcardMatcher.matches(key, pattern))
                result.add(key);
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Returns the Listen configuration settings.
     */
    public ListenSettings getListen() {
        return listen;
    }

    /**
     * Returns the Plugin configuration information.
     */
    public List getPlugins() {
        return plugins;
    }

    /**
     * Returns the Certificate configuration information.
     */
    public List getCerts() {
        return certs;
    }

    /**
     * Returns the Header configuration information.
     */
    public List getHeaders() {
        return headers;
    }

    /**
     * Returns the User configuration information.
     */
    public List getUsers() {
        return users;
    }

    /**
     * Returns the Level configuration information.
     */
    public List getLevels() {
        return levels;
    }

    /**
     * Returns the Resource configuration information.
     */
    public List getResources() {
        return resources;
    }

}
