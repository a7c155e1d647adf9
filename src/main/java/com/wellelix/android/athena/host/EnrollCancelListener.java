/*
 * Dialog button handler that calls EnrollActivity.cancelPending() whichever dialog button it is
 * attached to.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

class EnrollCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    EnrollCancelListener(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        activity.cancelPending();
    }

    final EnrollActivity activity;
}
