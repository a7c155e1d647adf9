/*
 * Dialog button handler that forwards every click to DetailActivity.onCancel(), whatever dialog or
 * button is reported.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

class DetailCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    DetailCancelListener(DetailActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        activity.onCancel();
    }

    final DetailActivity activity;
}
