/*
 * Drives the user-facing side of a cleanup for the activity that registered it. A start broadcast
 * picks the wipe delay from ADMIN_STATE, sends the device-admin-disabled broadcast that
 * DisabledReceiver turns into a WipeEngine, and shows a progress dialog. The finished broadcast
 * from the engine calls DeviceAdmin.setAdminRemovable(true), sets the cleanup flag, and shows a
 * notice whose OK button calls exitApp, which ends the process.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.policy.DeviceAdmin;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

public class CleanupReceiver extends BroadcastReceiver {

    private ProgressDialog progressDialog = null;
    private Activity activity = null;

    public CleanupReceiver(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
    }

    private void showFinishedDialog(byte state){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(StringResources.status_log_notice));
        builder.setMessage(activity.getString(StringResources.cleanup_status_confirmation));
        builder.setPositiveButton(activity.getString(StringResources.button_ok), new ExitOnClickListener(this, state));
        builder.create().show();
    }

    /**
     * With state 0 the AdminReceiver component is also removed as an active device admin; in every
     * case the process is then killed.
     */
    final void exitApp(byte state) {
        activity.finish();

        if ( state == 0 )
        {
            ComponentName adminComponent = new ComponentName(activity, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.removeActiveAdmin(adminComponent);
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Absent extras default to 0; WipeEngine's finished broadcast carries none, so a cleanup
        // that ends normally reaches showFinishedDialog with 0 and exitApp removes the admin.
        byte adminState = intent.getByteExtra("ADMIN_STATE", (byte) 0); //NON-NLS

        if(intent.getAction().equalsIgnoreCase("com.wellelix.android.athena.ACTION_START_CLEANUP")) {
            // Example: no extra gives 0 and a 10000 ms delay, logged as 10 seconds;
            // AgentCleanUpActivity's 1 gives 10 ms, logged as 0 seconds by integer division.
            if ( adminState == 0 )
            {
                CleanupDelay.cleanupDelay = 10000l;
            }else
            {
                CleanupDelay.cleanupDelay = 10l;
            }

            Intent disabledAdmin = new Intent("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED");
            context.sendBroadcast(disabledAdmin);

            if(null == progressDialog) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(context.getString(StringResources.cleanup_progress));
            progressDialog.show();
        }
        else if(intent.getAction().equalsIgnoreCase("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP")) {
            DeviceAdmin deviceAdmin = new DeviceAdmin(context);
            if(null != deviceAdmin){
                deviceAdmin.setAdminRemovable(true);
            }

            // Stored before the dialog so AdminDisableConfirmationActivity closes at once on later
            // launches.
            CleanupManager.setCleanupFlag(context,true);
            if(null != progressDialog) {
                progressDialog.dismiss();
            }

            showFinishedDialog(adminState);
        }
    }
}
