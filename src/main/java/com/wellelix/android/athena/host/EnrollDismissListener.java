/*
 * Calls EnrollActivity.cancelPending() every time its dialog is dismissed, whether by a button,
 * the back key or code.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

class EnrollDismissListener
    implements android.content.DialogInterface.OnDismissListener
{

    EnrollDismissListener(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog)
    {
        activity.cancelPending();
    }

    final EnrollActivity activity;
}
