/*
 * Starts an agent cleanup on launch: it registers a CleanupReceiver on itself for progress and
 * completion, then broadcasts the start action with ADMIN_STATE 1.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class AgentCleanUpActivity extends Activity {

    private CleanupReceiver cleanupReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cleanupReceiver = new CleanupReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelix.android.athena.ACTION_START_CLEANUP");   //NON-NLS
        intentFilter.addAction("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP"); //NON-NLS
        // Registered before the start broadcast is sent so this activity's own receiver sees it
        // and shows the progress dialog.
        registerReceiver(cleanupReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
        Intent startCleanup = new Intent("com.wellelix.android.athena.ACTION_START_CLEANUP"); //NON-NLS
        // State 1 makes CleanupReceiver set a 10 ms wipe delay instead of 10000 ms.
        startCleanup.putExtra("ADMIN_STATE", (byte) 1); //NON-NLS
        sendBroadcast(startCleanup);
    }

    @Override
    protected void onDestroy() {
        try
        {
            unregisterReceiver(cleanupReceiver);
        }
        catch(Exception e)
        {

        }

        super.onDestroy();
    }
}
