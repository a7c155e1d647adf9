package com.wellelix.android.athena.host;

import android.content.DialogInterface;

// Referenced classes of package com.wellelix.android.athena.host:
//            DetailActivity

class DetailCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    DetailCancelListener(DetailActivity detailactivity)
    {
        super();
        activity = detailactivity;
    }

    /**
     * Negative button: hands cancellation to the activity; the dialog and button index are not
     * used.
     */
    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.onCancel();
    }

    final DetailActivity activity;
}
