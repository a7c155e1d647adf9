package com.wellelix.android.athena.plugin.apps;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.lang.reflect.Method;

////////////////////////////////////////////////////////////////////////////////

//-----------------------------------------------------------------------------
// PackageSizeReader
//-----------------------------------------------------------------------------
/**
 * This class reads the package size through the hidden
 * getPackageSizeInfo method of the package manager.
 */
class PackageSizeReader
{
    // Object data
    private PackageManager packageManager = null;
    /**
     * Stays null when the lookup fails. Invoking it then throws, so every getPackageStats call
     * returns null.
     */
    private Method sizeInfoMethod = null;

    //-------------------------------------------------------------------------
    // constructor
    //-------------------------------------------------------------------------
    /**
     * Create a new application size reader object.
     */
    public PackageSizeReader(PackageManager packageManager)
    {
        try
        {
            // Get the method the OS uses to read package size
            this.packageManager = packageManager;
            // Looked up by name because getPackageSizeInfo is hidden. getMethod finds only public
            // methods, including inherited ones.
            sizeInfoMethod = packageManager.getClass().getMethod(
                         "getPackageSizeInfo", 
                         new Class[] { String.class, IPackageStatsObserver.class } );
        }
        catch ( Exception x )
        {
        }
    }

    //-------------------------------------------------------------------------
    // getPackageStats
    //-------------------------------------------------------------------------
    /**
     * Get the application's code and data size reflectively, or null if
     * not available within the timeout.
     */
    public PackageStats getPackageStats(String app, long timeout)
    {
        PackageStats result = null;

        try
        {
            // Lock this block because the asycronous platform invoke of the
            // function returns immediately and the requested information
            // here will be unavailable unless locked. Also, use the timeout
            // to release the lock if the platform supplies nothing.
            PackageStatsObserver observer = new PackageStatsObserver();
            // The lock is taken before invoking so a callback arriving at once cannot notify
            // before wait starts. The observer's synchronized block runs only after wait releases
            // the lock.
            synchronized (observer)
            {
                // Invoke the method through reflection
                sizeInfoMethod.invoke(packageManager, app, observer );
                // wait also returns on timeout or spuriously, leaving stats null. A timeout of 0
                // would wait indefinitely.
                observer.wait(timeout);
                result = observer.stats;
            }
        }
        catch (Exception x)
            {  }
        // null means the method was unavailable, the request failed, or no answer came within the
        // timeout.
        return(result);
    }
}
////////////////////////////////////////////////////////////////////////////////
