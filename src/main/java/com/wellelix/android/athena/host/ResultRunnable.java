package com.wellelix.android.athena.host;

// Referenced classes of package com.wellelix.android.athena.host:
//            EnrollResultCallback

class ResultRunnable
    implements Runnable
{

    ResultRunnable(EnrollResultCallback enrollresultcallback, EnrollManager enrollmanager, PluginSet pluginset)
    {
        super();
        owner = enrollresultcallback;
        response = enrollmanager;
        error = pluginset;
    }

    public void run()
    {
        // Runs on the UI thread and passes both values to the activity unchanged.
        owner.activity.onEnrollResult(response, error);
    }

    final EnrollResultCallback owner;
    final EnrollManager response;
    final PluginSet error;
}
