/*
 * Carries the admin state captured when the finished dialog was built, and on OK passes it to
 * CleanupReceiver.exitApp, which ends the process.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener {
    final CleanupReceiver receiver;
    final byte adminState;

    ExitOnClickListener(CleanupReceiver receiver, byte adminState) {
        this.receiver = receiver;
        this.adminState = adminState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        receiver.exitApp(adminState);
    }
}
