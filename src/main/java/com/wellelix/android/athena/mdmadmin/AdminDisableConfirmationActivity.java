/*
 * Asks the user to confirm turning off device administration, unless a finished cleanup is already
 * recorded in shared preferences, in which case it closes at once. While the dialog is up, a
 * CleanupReceiver registered here shows cleanup progress and the final notice for broadcasts sent
 * with the app's BROADCAST permission.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.os.Bundle;

import com.wellelix.android.athena.StringResources;

public class AdminDisableConfirmationActivity extends Activity {
    private CleanupReceiver cleanupReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set by CleanupReceiver after a cleanup finishes, so a later attempt closes
        // without asking again.
        if(CleanupManager.getCleanupFlag(this))
        {
            finish();
        }
        else
        {
            cleanupReceiver = new CleanupReceiver(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.wellelix.android.athena.ACTION_START_CLEANUP");
            intentFilter.addAction("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP");
            registerReceiver(cleanupReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(StringResources.status_log_warning));
            builder.setCancelable(false);
            builder.setMessage(getString(StringResources.mdm_deactivate_confirmation));
            builder.setPositiveButton(getString(StringResources.button_yes), new DisableDialogConfirmListener(this));
            builder.setNegativeButton(getString(StringResources.button_no), new DisableDialogCancelListener(this));
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        try
        {
            // When onCreate finished early the receiver is null and was never registered; the call
            // then fails and the exception is dropped.
            unregisterReceiver(cleanupReceiver);
        }
        catch(Exception e)
        {

        }

        super.onDestroy();
    }
}
