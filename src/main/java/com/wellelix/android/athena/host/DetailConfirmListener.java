/*
 * Dialog button handler that forwards every click to DetailActivity.onConfirm(), whatever dialog
 * or button is reported.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

class DetailConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DetailConfirmListener(DetailActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        activity.onConfirm();
    }

    final DetailActivity activity;
}
