/*
 * Listens for the ACTION_QUERY broadcast and answers each one by asking the owning LibraryFetcher
 * to broadcast its current status. Registration goes through the fetcher, which acts as the
 * Context, and only broadcasts from senders holding the package's BROADCAST permission are
 * delivered.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class LibraryReceiver extends BroadcastReceiver
{
    // ==========================================================
    // Members
    // ==========================================================

    final LibraryFetcher fetcher;

    // ==========================================================
    // Constructors
    // ==========================================================

    LibraryReceiver(LibraryFetcher owner)
    {
        super();
        this.fetcher = owner;
    }

    // ==========================================================
    // Methods
    // ==========================================================

    public void register()
    {
        // Start receiving broadcasted intents
        this.unregister();
        // Because unregister runs first, repeated register calls still leave only one
        // registration.
        IntentFilter filter = new IntentFilter("com.wellelix.android.athena.host.LibraryFetcher.ACTION_QUERY");
        // The permission name is built from the fetcher's package, so com.example gives
        // com.example.permission.BROADCAST. The null handler means onReceive runs on the main
        // thread.
        this.fetcher.registerReceiver(this, filter, this.fetcher.getPackageName() + ".permission.BROADCAST", null);
    }

    /**
     * Unregistering a receiver that is not registered throws, so the exception is swallowed and
     * the call can be repeated or made before register.
     */
    public void unregister()
    {
        // Stop receiving broadcasted intents
        try
        {
            this.fetcher.unregisterReceiver(this);
        }
        catch (Exception e)
        {
        }
    }

    // ==========================================================
    // Events
    // ==========================================================

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If we received an appropriate intent...
        if (intent.getAction().equals("com.wellelix.android.athena.host.LibraryFetcher.ACTION_QUERY"))
        {
            // Answer the query with a status broadcast
            this.fetcher.broadcastUpdate();
        }
    }
}
