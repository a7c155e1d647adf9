/*
 * Confirms the disable dialog by broadcasting the start-cleanup action with ADMIN_STATE stored as
 * a byte, so the receiving side must read it with getByteExtra, not as an int. Neither the dialog
 * nor the button index is consulted.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Yes" button: starts the cleanup. The activity stays open, since its CleanupReceiver shows the
 * progress and finish dialogs.
 */
class DisableDialogConfirmListener implements DialogInterface.OnClickListener {
    final AdminDisableConfirmationActivity activity;

    DisableDialogConfirmListener(AdminDisableConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startCleanup = new Intent("com.wellelix.android.athena.ACTION_START_CLEANUP"); //NON-NLS
        // ADMIN_STATE 0 gives the 10 s wipe delay and removes the admin at exit.
        startCleanup.putExtra("ADMIN_STATE", (byte) 0); //NON-NLS
        activity.sendBroadcast(startCleanup);
    }
}
