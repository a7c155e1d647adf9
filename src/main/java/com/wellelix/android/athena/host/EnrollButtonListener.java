/*
 * Click handler that calls EnrollActivity.submitEnrollment() each time its view is clicked.
 */
package com.wellelix.android.athena.host;

import android.view.View;

class EnrollButtonListener
    implements android.view.View.OnClickListener
{

    EnrollButtonListener(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.submitEnrollment();
    }

    final EnrollActivity activity;
}
