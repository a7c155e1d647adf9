/*
 * Builds the platform's add-device-admin request naming this app's AdminReceiver and starts it for
 * a result, so the system confirmation screen appears over AdminEnableConfirmationActivity. The
 * request code 3 here and the code onActivityResult expects must change together.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.wellelix.android.athena.plugin.policy.AdminReceiver;

/**
 * Accept button: asks the system to enable AdminReceiver as device admin. The outcome comes back
 * to the activity's onActivityResult under request code 3.
 */
class EnableAcceptListener implements View.OnClickListener {
    final AdminEnableConfirmationActivity activity;

    EnableAcceptListener(AdminEnableConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, AdminReceiver.class));
        activity.startActivityForResult(adminIntent, 3);
    }
}
