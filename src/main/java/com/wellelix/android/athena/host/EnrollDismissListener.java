package com.wellelix.android.athena.host;

import android.content.DialogInterface;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollActivity

class EnrollDismissListener
    implements android.content.DialogInterface.OnDismissListener
{

    EnrollDismissListener(EnrollActivity enrollactivity)
    {
        super();
        activity = enrollactivity;
    }

    /**
     * However the dialog is dismissed, the pending enrollment is cancelled.
     */
    public void onDismiss(DialogInterface dialoginterface)
    {
        activity.cancelPending();
    }

    final EnrollActivity activity;
}
