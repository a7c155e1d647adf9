/*
 * Registers itself in the constructor for the register-retry and announce-retry actions, limited
 * to senders holding the app's broadcast permission. Each received intent is queued on the shared
 * IntentQueue, and a wake lock is taken through WakeLockHolder with a 10000 timeout. unregister()
 * removes the registration and ignores failures.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.wellelix.android.athena.core.WakeLockHolder;

class RetryReceiver extends BroadcastReceiver
{

    public RetryReceiver(C2dmRegistrar registrar)
    {
        super();
        this.registrar = registrar;
        IntentFilter filter = new IntentFilter();
        // onReceive has no action check because this filter limits delivery to these two actions,
        // so only they are ever queued.
        filter.addAction("com.wellelix.android.athena.c2dm.REGISTER_RETRY");
        filter.addAction("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY");
        registrar.context.registerReceiver(this, filter, registrar.context.getPackageName() + ".permission.BROADCAST", null);
    }

    public void unregister()
    {
        try
        {
            registrar.context.unregisterReceiver(this);
        }
        catch(Exception exception) { }
    }

    public void onReceive(Context context, Intent intent)
    {
        IntentQueue.getInstance().enqueue(intent);
        WakeLockHolder.acquireWithTimeout(context, PowerManager.PARTIAL_WAKE_LOCK, "C2DM", 10000L);
    }

    final C2dmRegistrar registrar;
}
