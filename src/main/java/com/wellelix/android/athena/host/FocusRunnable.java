package com.wellelix.android.athena.host;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollActivity

class FocusRunnable
    implements Runnable
{

    FocusRunnable(EnrollActivity enrollactivity)
    {
        super();
        activity = enrollactivity;
    }

    public void run()
    {
        // Focus goes to the prompts when any exist, else to the input; the view then scrolls back
        // to the top.
        if(activity.promptsContainer.getChildCount() > 0)
            activity.promptsContainer.requestFocus();
        else
            activity.enrollInput.requestFocus();
        activity.enrollScroller.scrollTo(0, 0);
    }

    final EnrollActivity activity;
}
