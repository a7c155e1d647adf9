/*
 * Keeps DetailActivity current with library updates. register() subscribes to the update action,
 * limited to senders holding the app's broadcast permission, after first unregistering to avoid a
 * double registration. onReceive calls refresh() only when the broadcast names the library the
 * activity shows.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class LibraryUpdateReceiver extends BroadcastReceiver
{

    LibraryUpdateReceiver(DetailActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void register()
    {
        unregister();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelix.android.athena.host.LibraryFetcher.ACTION_UPDATE");
        activity.registerReceiver(this, filter, activity.getPackageName() + ".permission.BROADCAST", null);
    }

    public void unregister()
    {
        try
        {
            // Unregistering a receiver that isn't registered throws, and that exception is
            // swallowed.
            activity.unregisterReceiver(this);
        }
        catch(Exception exception) { }
    }

    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.wellelix.android.athena.host.LibraryFetcher.ACTION_UPDATE"))
        {
            String name = intent.getStringExtra("Name");
            String version = intent.getStringExtra("Version");
            // Both the name and the version must match, so updates for other libraries or other
            // versions are ignored.
            if(activity.libraryName.equals(name) && activity.libraryVersion.equals(version))
                activity.refresh();
        }
    }

    final DetailActivity activity;
}
