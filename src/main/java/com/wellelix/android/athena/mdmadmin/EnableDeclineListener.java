/*
 * Declining the enable screen sends the same deselected error broadcast as the back key,
 * restricted to holders of the custom permission, then closes the activity.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.Intent;
import android.view.View;

class EnableDeclineListener implements View.OnClickListener {
    final AdminEnableConfirmationActivity activity;

    EnableDeclineListener(AdminEnableConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent errorIntent = new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN");
        errorIntent.putExtra("ERROR", "Device Admin deselected"); //NON-NLS
        activity.sendBroadcast(errorIntent, "com.nukona.installer.permission.CUSTOM_PERMISSION");
        activity.finish();
    }
}
