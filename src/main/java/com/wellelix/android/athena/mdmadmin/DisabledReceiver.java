/*
 * Listens for the device-admin-disabled broadcast on behalf of a CleanupManager and starts a
 * WipeEngine for it, holding the manager's lock so it agrees with the manager's receiver swaps.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.wellelix.android.athena.core.WakeLockHolder;

class DisabledReceiver extends BroadcastReceiver {
    final CleanupManager manager;

    public DisabledReceiver(CleanupManager manager)
    {
        super();
        this.manager = manager;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED");
        try {
            manager.context.registerReceiver(this, intentFilter, manager.context.getPackageName() + ".permission.BROADCAST", null);
        }
        catch(Exception e) {
            // Registration failures are logged, not thrown, so the manager is still built.
            manager.logMessage(2, e.toString());
        }
    }

    public void unregister() {
        try {
            manager.context.unregisterReceiver(this);
        }catch(Exception e){
            //Must have already un-registered.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        synchronized(manager)
        {
            // A receiver the manager has replaced ignores the broadcast, even if it is still
            // registered.
            if ( manager.receiver == this && intent.getAction().equals("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED") )
            {
                WakeLockHolder.acquireWithTimeout(context, PowerManager.PARTIAL_WAKE_LOCK, "MDMDisableUpdateEngine", 10000L); //NON-NLS

                // A second broadcast while a wipe is still running starts nothing; a new engine is
                // built only when none exists or the last one is done.
                if ( manager.engine == null || manager.engine.isDone() )
                {
                    manager.engine = new WipeEngine(manager.host);
                }
            }
        }
    }
}
