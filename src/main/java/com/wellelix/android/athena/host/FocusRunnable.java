/*
 * Gives focus to the prompts container when it has any child views, otherwise to the enrollment
 * input. It then scrolls the enrollment scroller back to its top.
 */
package com.wellelix.android.athena.host;

class FocusRunnable
    implements Runnable
{

    FocusRunnable(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void run()
    {
        if(activity.promptsContainer.getChildCount() > 0)
            activity.promptsContainer.requestFocus();
        else
            activity.enrollInput.requestFocus();
        activity.enrollScroller.scrollTo(0, 0);
    }

    final EnrollActivity activity;
}
