package com.wellelix.android.athena.plugin.apps;

import android.content.pm.PackageStats;

////////////////////////////////////////////////////////////////////////////////

//-----------------------------------------------------------------------------
// PackageStatsObserver
//-----------------------------------------------------------------------------
/**
 * Call back for getting PackageStats.
 */
class PackageStatsObserver extends android.content.pm.IPackageStatsObserver.Stub
{
    // Object data
    PackageStats stats = null;

    //-------------------------------------------------------------------------
    // onGetStatsCompleted
    //-------------------------------------------------------------------------
    /**
     * Called by the framework to return the package statistics.
     * @param stats     The package statistics requested.
     * @param succeeded Whether the request was successful or not.
     */
    @Override
    public void onGetStatsCompleted(PackageStats stats, boolean succeeded )
    {
        // Locks the same object getPackageStats waits on, so the stored stats are visible to the
        // waiter. Stats are kept only on success, but notifyAll always runs, so a failed request
        // wakes the waiter without waiting out the timeout.
        synchronized (this)
        {
            // Save a copy of the package statistics after checking for null
            if (stats != null  &&  succeeded)
                this.stats = new PackageStats(stats);

            // Notify any waiters
            notifyAll();
        }
    }
}
////////////////////////////////////////////////////////////////////////////////
