/*
 * Runs one wipe of the app's local data on a WipeThread started by the constructor, so building an
 * engine starts the wipe. The thread holds a partial wake lock, offers each wipe event to the
 * host's handlers, waits CleanupDelay.cleanupDelay, then clears notifications and deletes the
 * files, databases and data-file directories before broadcasting the finished action that
 * CleanupReceiver shows to the user. The done flag tells DisabledReceiver whether a new engine may
 * be built.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.io.File;

public class WipeEngine {
    private boolean done = false;
    private ServerHost host;
    private Context context;

    public WipeEngine(ServerHost host){
        this.host = host;
        this.context = this.host.getContext();

        new WipeThread(this, "MDMDisableUpdateThread").start();
    }

    private void logMessage(int verbosity, String message){
        this.host.getLogger().log(verbosity, "WipeAccountsNSettingsUpdater", message);
    }

    /**
     * Depth first: children go before their directory, since File.delete fails on a non-empty
     * directory. Each call catches its own exception, so a failure in one subtree is logged and
     * the caller's loop moves on to the next sibling.
     */
    private void deleteRecursively(File file, boolean root){
        try {
            if ( file != null && file.exists() )
            {
                if ( file.isDirectory() )
                {
                    File[] files = file.listFiles();
                    for ( File f:files )
                    {
                        deleteRecursively(f, root);
                    }
                }
                file.delete();
            }
        } catch(Exception e){
            this.logMessage(2, e.toString());
        }
    }

    final void runCleanup() {
        WakeLockHolder lockHolder = null;
        try
        {
            this.done = false;
            lockHolder = WakeLockHolder.acquire(this.context, PowerManager.PARTIAL_WAKE_LOCK, "Updater");
            this.wipeData();
        }
        catch(Exception e) {
            this.logMessage(2, e.toString());
        }
        finally
        {
            if ( lockHolder != null )
            {
                lockHolder.release();
            }
            // Set in finally so a failed wipe still lets DisabledReceiver build a new engine.
            this.done = true;
        }

    }

    private void wipeData()
    {
        // With no host or no handlers nothing is deleted and no finished broadcast is sent, so a
        // waiting progress dialog stays up.
        if ( this.host != null ) {
            AbstractHandler[] handlers = this.host.getHandlers();
            if ( handlers != null ) {
                //Notify all the plugins
                String[] pluginEventNames = new String[] { "touchdown wipe", "samsung wipe" };
                for (int i=0, len=pluginEventNames.length; i<len; ++i)
                {
                    // An exception from one handler ends the search for that event only; the next
                    // event name is still offered.
                    try {
                        int alen = handlers.length;
                        for( int j=0; j<alen; ++j )
                        {
                            AbstractHandler handler = handlers[j];
                            // Stop at the first handler that accepts the event
                            if ( handler.accepts(pluginEventNames[i]))
                            {
                                break;
                            }
                        }
                    } catch(Exception e) {
                        this.logMessage(2, e.toString());
                    }
                }
                this.logMessage(3, "Wiping in " + CleanupDelay.cleanupDelay/1000 + " seconds");
                // wait(0) would block until notified, so a zero delay skips the wait; an interrupt
                // ends the wait early and is ignored.
                if ( CleanupDelay.cleanupDelay > 0 )
                {
                    try {
                        synchronized(this) {
                            this.wait(CleanupDelay.cleanupDelay);
                        }
                    } catch (InterruptedException e){}
                    catch(Exception e) {
                        this.logMessage(2, e.toString());
                    }
                }

                // String literals are interned, so this monitor is shared with any code in the
                // process that locks the same string.
                synchronized("AssetUpdaterLock".intern())
                {

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();

                    deleteRecursively(this.context.getFilesDir(), true);
                    // Only the parent of this path is used, which is the database directory.
                    deleteRecursively(this.context.getDatabasePath("a").getParentFile(), true);	//NON-NLS
                    deleteRecursively(AppInfo.getDataFile(this.context).getParentFile(), true);	//NON-NLS

                    Intent cleanupFinished = new Intent("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP");
                    this.context.sendBroadcast(cleanupFinished);
                }
            }
        }
    }

    public boolean isDone() {
        return this.done;
    }

    public void markDone(){
        this.done = true;
    }
}
