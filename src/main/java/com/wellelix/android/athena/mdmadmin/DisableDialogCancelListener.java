/*
 * Handles the No button of the disable dialog by closing the activity, which unregisters its
 * receiver in onDestroy; nothing is broadcast.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;

class DisableDialogCancelListener implements DialogInterface.OnClickListener {
    final AdminDisableConfirmationActivity activity;

    DisableDialogCancelListener(AdminDisableConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
