/*
 * Holds the process-wide cleanup state: one manager created from a ServerHost, the
 * DisabledReceiver it keeps registered, and the WipeEngine that receiver starts. The synchronized
 * methods here and DisabledReceiver.onReceive lock the same manager, so swapping the receiver and
 * starting an engine never interleave. A separate static flag in private shared preferences
 * records that a cleanup has finished.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellelix.android.athena.core.ServerHost;

public class CleanupManager {
    private static CleanupManager instance = null;
    ServerHost host;
    Context context;
    DisabledReceiver receiver;
    WipeEngine engine;

    private CleanupManager(ServerHost host) {
        this.host = host;
        this.context = this.host.getContext();
        // Registers the first DisabledReceiver as soon as the singleton exists.
        this.restartReceiver();
    }

    /**
     * host is used only on the first call. Later calls return the existing instance whatever
     * is passed.
     */
    public static synchronized CleanupManager getInstance(ServerHost host){
        if (CleanupManager.instance == null )
        {
            CleanupManager.instance = new CleanupManager(host);
        }
        return CleanupManager.instance;
    }

    void logMessage(int verbosity, String message){
        this.host.getLogger().log(verbosity, "WipeAccountsNSettingsUpdater", message);
    }

    public static void setCleanupFlag(Context context,boolean val)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MDM_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_cleanup", val);
        // commit writes synchronously, so the flag is stored before the finished dialog appears.
        editor.commit();
    }
    public static boolean getCleanupFlag(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MDM_SETTINGS", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("key_cleanup", false);
    }

    public synchronized void restartReceiver() {
        // Releasing first leaves at most one registered receiver per manager.
        this.release();
        this.receiver = new DisabledReceiver(this);
    }

    public synchronized void release(){
        if ( this.engine != null )
        {
            // markDone only sets the engine's flag; a wipe thread already running is not stopped.
            this.engine.markDone();
            this.engine = null;
        }
        if ( this.receiver != null )
        {
            this.receiver.unregister();
            this.receiver = null;
        }
    }
}
