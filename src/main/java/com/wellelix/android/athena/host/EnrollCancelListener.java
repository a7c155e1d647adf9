package com.wellelix.android.athena.host;

import android.content.DialogInterface;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollActivity

class EnrollCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    EnrollCancelListener(EnrollActivity enrollactivity)
    {
        super();
        activity = enrollactivity;
    }

    /**
     * The cancel button drops the pending enrollment; the dialog and button index are not used.
     */
    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.cancelPending();
    }

    final EnrollActivity activity;
}
