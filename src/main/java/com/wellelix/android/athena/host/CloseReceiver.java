/*
 * Lets another part of the app close the enrollment screen. register() subscribes this receiver to
 * the close action, limited to senders holding the app's broadcast permission, and onReceive then
 * finishes the activity. register() calls unregister() first, so calling it twice leaves only one
 * registration.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class CloseReceiver extends BroadcastReceiver
{

    CloseReceiver(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void register()
    {
        unregister();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelix.android.athena.host.EnrollActivity.ACTION_CLOSE");
        activity.registerReceiver(this, filter, activity.getPackageName() + ".permission.BROADCAST", null);
    }

    public void unregister()
    {
        // Unregistering a receiver that was never registered throws, and the exception is
        // swallowed, so unregister() can be called whether or not register() ran.
        try
        {
            activity.unregisterReceiver(this);
        }
        catch(Exception exception) { }
    }

    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.wellelix.android.athena.host.EnrollActivity.ACTION_CLOSE"))
            activity.finish();
    }

    final EnrollActivity activity;
}
