package com.wellelix.android.athena.host;

import android.content.DialogInterface;

// Referenced classes of package com.wellelix.android.athena.host:
//            DetailActivity

class DetailConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DetailConfirmListener(DetailActivity detailactivity)
    {
        super();
        activity = detailactivity;
    }

    /**
     * Positive button: hands confirmation to the activity; the dialog and button index are not
     * used.
     */
    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.onConfirm();
    }

    final DetailActivity activity;
}
