package com.wellelix.android.athena.host;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollActivity, ResultRunnable

class EnrollResultCallback
    implements EnrollListener
{

    EnrollResultCallback(EnrollActivity enrollactivity)
    {
        super();
        activity = enrollactivity;
    }

    @Override
    public void onEnrolled(EnrollManager enrollmanager, PluginSet pluginset)
    {
        // The result may arrive off the UI thread, so it is handed to the activity on that thread.
        activity.runOnUiThread(new ResultRunnable(this, enrollmanager, pluginset));
    }

    final EnrollActivity activity;
}
