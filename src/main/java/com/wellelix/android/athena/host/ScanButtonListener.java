/*
 * Starts ScanActivity from EnrollActivity on each click, using request code 1 so the activity can
 * tell this request apart when the result returns.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;
import android.view.View;

class ScanButtonListener
    implements android.view.View.OnClickListener
{

    ScanButtonListener(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View view)
    {
        Intent intent = new Intent(activity, ScanActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    final EnrollActivity activity;
}
