package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.MenuResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.core.AppInfo;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Status screen that shows the host, push and tunnel state, the device details and a log tab. It
 * also holds an actions submenu built from plugin action ids, and updateStatus redraws all of it
 * from the values in state.
 */
public class StatusActivity extends Activity {

    /** Current status values. */
    Bundle state = null;

    /** Log adapter. */
    LogAdapter logAdapter = null;

    /** Log list. */
    ListView logList = null;

    /** Handler. */
    private Handler handler = null;

    /** Status monitor. */
    private StatusMonitor statusMonitor = null;

    /** Library manifest URL. */
    String manifestUrl = null;

    /** Options menu. */
    private Menu optionsMenu = null;

    /**
     * Updates the status views and the actions menu.
     */
    final void updateStatus() {

        // Show title.
        ((TextView) findViewById(IdResources.status_title)).setText(AppInfo.getAppName(this) + " " + AppInfo.getAppVersion(this));

        // Show state of host.
        if (this.state.getBoolean("host_active")) {
            ((ImageView) findViewById(IdResources.status_host_icon)).
                setImageResource(DrawableResources.icon_ok);
            ((TextView) findViewById(IdResources.status_host_text)).
                setText(StringResources.status_host_active);
        } else {
            ((ImageView) findViewById(IdResources.status_host_icon)).
                setImageResource(DrawableResources.icon_warning);
            ((TextView) findViewById(IdResources.status_host_text)).
                setText(StringResources.status_host_inactive);
        }

        // If push is enabled, show state of push.
        if (this.state.getBoolean("push_enabled")) {
            // Keys missing from state read as false, so an empty bundle shows the host as inactive
            // and hides the push and tunnel boxes.
            if (this.state.getBoolean("push_active")) {
                ((ImageView) findViewById(IdResources.status_push_icon)).
                    setImageResource(DrawableResources.icon_ok);
                ((TextView) findViewById(IdResources.status_push_text)).
                    setText(StringResources.status_push_active);
            } else {
                ((ImageView) findViewById(IdResources.status_push_icon)).
                    setImageResource(DrawableResources.icon_warning);
                ((TextView) findViewById(IdResources.status_push_text)).
                    setText(StringResources.status_push_inactive);
            }
            // The box is made visible on every call because an earlier call may have set it to
            // GONE.
            findViewById(IdResources.status_push_box).setVisibility(
                View.VISIBLE);

        // Otherwise, hide state of push.
        } else {
            findViewById(IdResources.status_push_box).setVisibility(View.GONE);
        }

        // If tunnel is enabled, show state of tunnel.
        if (this.state.getBoolean("tunnel_enabled")) {
            if (this.state.getBoolean("tunnel_active")) {
                ((ImageView) findViewById(IdResources.status_tunnel_icon)).
                    setImageResource(DrawableResources.icon_ok);
                ((TextView) findViewById(IdResources.status_tunnel_text)).
                    setText(StringResources.status_tunnel_active);
            } else {
                ((ImageView) findViewById(IdResources.status_tunnel_icon)).
                    setImageResource(DrawableResources.icon_warning);
                ((TextView) findViewById(IdResources.status_tunnel_text)).
                    setText(StringResources.status_tunnel_inactive);
            }
            findViewById(IdResources.status_tunnel_box).setVisibility(
                View.VISIBLE);

        // Otherwise, hide state of tunnel.
        } else {
            findViewById(IdResources.status_tunnel_box).setVisibility(
                View.GONE);
        }

        // Get device state.
        String deviceState;
        try {
            // The four arguments must keep this order (id, serial, Wi-Fi, mobile) to match the
            // placeholders of status_device_state.
            deviceState = getString(StringResources.status_device_state,
                    getDeviceIdText(), getSerialNumber(), getWifiState(this), getMobileState(this));
        } catch (Exception ex) {
            // Any failure while building the device text leaves the field without text instead of
            // aborting the rest of the update.
            deviceState = null;
        }

        // Show device state.
        ((TextView) findViewById(IdResources.status_device_state)).
            setText(deviceState);

        // Update action items.
        if (this.optionsMenu != null) {

            // Get actions submenu.
            MenuItem actionsMenuItem = this.optionsMenu.findItem(
                IdResources.status_menu_actions);
            // optionsMenu stays null until onCreateOptionsMenu runs, so the call from onCreate
            // skips this block; that method calls updateStatus again once the menu is set.
            if (actionsMenuItem != null) {

                // Get submenu.
                Menu actionsMenu = actionsMenuItem.getSubMenu();
                if (actionsMenu != null) {

                    // Get current action items.
                    int currentItems[] = new int[actionsMenu.size()];
                    // Current ids are read in menu order so they can be compared element by
                    // element with the new list.
                    for (int i = 0; i < currentItems.length; ++i) {
                        currentItems[i] = actionsMenu.getItem(i).getItemId();
                    }

                    // Get new action items.
                    int newItems[] = this.state.getIntArray("plugin_actions");
                    // A missing plugin_actions entry counts as no actions, which empties the
                    // submenu and hides the actions item.
                    if (newItems == null) {
                        newItems = new int[0];
                    }

                    // Update action items.
                    if (!Arrays.equals(currentItems, newItems)) {

                        // Remove items.
                        actionsMenu.removeGroup(1);

                        // Add items.
                        for (int i = 0, j = newItems.length; i < j; ++i) {
                            // The submenu is rebuilt only when the ids or their order differ, e.g.
                            // current {5, 7} against new {7, 5} removes both items and adds them
                            // again.
                            int actionItem = newItems[i];
                            // Items go in group 1, which onOptionsItemSelected treats as plugin
                            // actions. Each id is also used as the string resource id of the item
                            // title, so every plugin action id must name a string resource.
                            actionsMenu.add(1, actionItem, 0, actionItem);
                        }
                    }

                    // Set visibility.
                    actionsMenuItem.setVisible(actionsMenu.size() > 0);
                }
            }
        }
    }

    /**
     * Gets the identifier.
     *
     * @return The identifier.
     */
    private String getDeviceIdText() {
        return AppInfo.getDeviceId(this);
    }

    /**
     * Gets the serial number.
     *
     * @return The serial number.
     */
    private String getSerialNumber() {
        return AppInfo.getSerialNumber();
    }

    /**
     * Gets the Wi-Fi state.
     *
     * @param context The context.
     * @return The Wi-Fi state.
     */
    static String getWifiState(final Context context) {

        // Get Wi-Fi manager.
        final WifiManager wifiManager = (WifiManager) context.getSystemService(
            WIFI_SERVICE);

        // Get SSID.
        String ssid = null;
        // Without a Wi-Fi manager, both SSID and state stay empty.
        if (wifiManager != null) {
            // Reading connection info can throw SecurityException when the permission is missing;
            // the SSID is then left blank.
            try {
                ssid = wifiManager.getConnectionInfo().getSSID();
            } catch (SecurityException ex) {
                ssid = null;
            }
        }
        // Empty parts are skipped when combining, so null is turned into an empty string here.
        if (ssid == null) {
            ssid = "";
        }

        // Get Wi-Fi state.
        String wifi = null;
        if (wifiManager != null) {
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLING: {
                    wifi = context.getString(StringResources.status_state_wifi_disabling);
                    break;
                }
                case WifiManager.WIFI_STATE_DISABLED: {
                    wifi = context.getString(StringResources.status_state_wifi_disabled);
                    break;
                }
                case WifiManager.WIFI_STATE_ENABLING: {
                    wifi = context.getString(StringResources.status_state_wifi_enabling);
                    break;
                }
                case WifiManager.WIFI_STATE_ENABLED: {
                    wifi = context.getString(StringResources.status_state_wifi_enabled);
                    break;
                }
                // States not listed, such as WIFI_STATE_UNKNOWN, give no state text.
                default: {
                    wifi = null;
                }
            }
        }
        if (wifi == null) {
            wifi = "";
        }

        // Combine SSID and state.
        String text = "";
        // Non-empty parts are joined with " / ": SSID "Office" plus the enabled text gives "Office
        // / " followed by that text. With no SSID only the state text remains, and if both are
        // empty the result is "".
        if (ssid.length() > 0) {
            text += ssid;
        }
        if (wifi.length() > 0) {
            if (text.length() > 0) {
                text += " / ";
            }
            text += wifi;
        }

        // Return text.
        return text;
    }

    /**
     * Gets the mobile state.
     *
     * @param context The context.
     * @return The mobile state.
     */
    static String getMobileState(final Context context) {

        // Get telephony manager.
        final TelephonyManager telManager = 
            (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

        // Get network type.
        String networkType = null;
        if (telManager != null) {
            // Network types not listed here give an empty type.
            switch (telManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: {
                    networkType = "GPRS";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EDGE: {
                    networkType = "EDGE";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_UMTS: {
                    networkType = "UMTS";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_CDMA: {
                    networkType = "CDMA";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                    networkType = "EVDO_0";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                    networkType = "EVDO_A";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_1xRTT: {
                    networkType = "1xRTT";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSDPA: {
                    networkType = "HSDPA";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSUPA: {
                    networkType = "HSUPA";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSPA: {
                    networkType = "HSPA";
                    break;
                }
                default: {
                    networkType = null;
                }
            }
        }
        if (networkType == null) {
            networkType = "";
        }

        // Get mobile state.
        String mobile = null;
        if (telManager != null) {
            switch (telManager.getDataState()) {
                case TelephonyManager.DATA_DISCONNECTED: {
                    mobile = context.getString(StringResources.
                        status_state_mobile_disconnected);
                    break;
                }
                case TelephonyManager.DATA_CONNECTING: {
                    mobile = context.getString(StringResources.
                        status_state_mobile_connecting);
                    break;
                }
                case TelephonyManager.DATA_CONNECTED: {
                    mobile = context.getString(StringResources.
                        status_state_mobile_connected);
                    break;
                }
                case TelephonyManager.DATA_SUSPENDED: {
                    mobile = context.getString(StringResources.
                        status_state_mobile_suspended);
                    break;
                }
                // Data states not listed give no text.
                default: {
                    mobile = null;
                }
            }
        }
        if (mobile == null) {
            mobile = "";
        }

        // Combine network type and data state.
        String text = "";
        // Same joining rule as getWifiState: "HSPA" plus the connected text gives "HSPA / "
        // followed by that text.
        if (networkType.length() > 0) {
            text += networkType;
        }
        if (mobile.length() > 0) {
            if (text.length() > 0) {
                text += " / ";
            }
            text += mobile;
        }

        // Return text.
        return text;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        // Call superclass method.
        super.onCreate(savedInstanceState);

        // Ensure the stub has been launched.
        if (!StubActivity.launched) {
            // The flag is static and only StubActivity sets it, so it is false in a fresh process,
            // for example when this activity is recreated directly. The activity then closes
            // without starting the monitor or the service; onDestroy copes with the fields left
            // null.
            finish();
            return;
        }

        // Initialize logger.
        HostLogger.init(this);

        // Set view.
        setContentView(LayoutResources.status);

        /*
         * Initialize tab host.
         */

        // Get tab host.
        final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // Initialize tab host.
        tabHost.setup();

        // Define tab spec.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("about");
        tabSpec.setContent(IdResources.status_about);
        tabSpec.setIndicator(getString(StringResources.status_about),
            getResources().getDrawable(DrawableResources.tab_about));
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("log");
        tabSpec.setContent(IdResources.status_log);
        tabSpec.setIndicator(getString(StringResources.status_log),
            getResources().getDrawable(DrawableResources.tab_log));
        tabHost.addTab(tabSpec);

        // Initialize state.
        this.state = new Bundle();

        // Initialize log.
        this.logList = (ListView) findViewById(IdResources.status_log);
        // Always scrolling and stacking from the bottom keeps the latest log entries in view as
        // entries are added.
        this.logList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.logList.setStackFromBottom(true);
        this.logList.setOnScrollListener(new LogScrollListener(this));

        // Initialize handler.
        this.handler = new Handler();

        // Initialize status monitor.
        this.statusMonitor = new StatusMonitor(this);
        // Stopped again in onDestroy.
        this.statusMonitor.start();

        // Initialize library manifest URL.
        this.manifestUrl =
            HostDatabase.getInstance(this).getProperty("library_manifest_url");

        // Update status.
        updateStatus();

        // Start host service.
        startService(new Intent(this, HostService.class));

        // If not enrolled, launch enroll activity.
        if (HostDatabase.getInstance(this).getProperty("enroll_version").
            length() == 0) {
            // An empty enroll_version property counts as not enrolled; the enroll screen then
            // opens on top of this one.
            startActivity(new Intent(this, EnrollActivity.class));
        }
    }

    /**
     * Initialize the contents of the option menu.
     *
     * @param menu The menu.
     * @return True to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Call superclass method.
        super.onCreateOptionsMenu(menu);

        // Get inflater.
        MenuInflater inflater = getMenuInflater();

        // Inflate menu.
        inflater.inflate(MenuResources.status, menu);

        // If enrolled, hide enroll item.
        if (AgentPrefs.isEnrolled(this)) {
            // Enrollment here is read from AgentPrefs, not from the enroll_version property
            // checked in onCreate.
            menu.findItem(IdResources.status_menu_enroll).setVisible(false);
        }

        // Get action menu item visibility.
        int actionVisibility = MenuItem.SHOW_AS_ACTION_NEVER;
        if ((getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) >
            Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        }

        // Set menu item visibility.
        int j = menu.size();
        // setShowAsAction is looked up by reflection so this runs on platform levels whose
        // MenuItem lacks it. Any failure is ignored and the item keeps its default. With
        // SHOW_AS_ACTION_NEVER every item stays in the overflow menu.
        for (int i = 0; i < j; ++i) {
            MenuItem menuItem = menu.getItem(i);
            try {
                Method showAsAction = menuItem.getClass().getMethod(
                    "setShowAsAction", int.class);
                showAsAction.invoke(menuItem, actionVisibility);
            } catch (Exception ex) {
                // Empty catch block.
            }
        }

        // Set option menu.
        this.optionsMenu = menu;

        // Update status.
        updateStatus();

        // Return success.
        return true;
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        // Destroy status monitor.
        if (this.statusMonitor != null) {
            // The fields are null when onCreate finished early, hence the checks.
            statusMonitor.stop();
        }

        // Clear handler.
        if (this.handler != null) {
            // Drops the pending restart and plugin action tasks so they do not run against a
            // destroyed activity.
            this.handler.removeCallbacksAndMessages(null);
        }

        // Call superclass method.
        super.onDestroy();
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item The item.
     * @return True if the item has been handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Process the item.
        int itemId = item.getItemId();
        if (itemId == IdResources.status_menu_enroll) {
            startActivity(new Intent(this, EnrollActivity.class));
        } else if (itemId == IdResources.status_menu_restart) {
            // Disabled so repeated taps cannot fire again; the item is handed to RestartTask,
            // which runs after 10000 ms.
            item.setEnabled(false);
            this.handler.postDelayed(new RestartTask(this, item), 10000);
            // Stopping first forces a real restart; startService alone would only deliver a new
            // start command to a running service.
            stopService(new Intent(this, HostService.class));
            startService(new Intent(this, HostService.class));
        } else if (item.getGroupId() == 1) {
            // Group 1 holds the plugin action items added in updateStatus.
            item.setEnabled(false);
            this.handler.postDelayed(new PluginActionTask(this, item), 10000);
            Intent intent = new Intent(
                "com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN");
            // The receiver gets the chosen plugin action id in the extra "id".
            intent.putExtra("id", itemId);
            sendBroadcast(intent);
        } else {
            // Any other item gets the default handling.
            return super.onOptionsItemSelected(item);
        }

        // Return success.
        return true;
    }
}
