package com.wellelix.android.athena.host;

import android.view.View;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollActivity

class EnrollButtonListener
    implements android.view.View.OnClickListener
{

    EnrollButtonListener(EnrollActivity enrollactivity)
    {
        super();
        activity = enrollactivity;
    }

    /**
     * Submits the enrollment form; the clicked view is not used.
     */
    public void onClick(View view)
    {
        activity.submitEnrollment();
    }

    final EnrollActivity activity;
}
