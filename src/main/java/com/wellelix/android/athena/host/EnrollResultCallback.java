/*
 * Receives enrollment results on whatever thread calls onEnrolled and hands each one to
 * EnrollActivity.onEnrollResult on the UI thread through a ResultRunnable.
 */
package com.wellelix.android.athena.host;

class EnrollResultCallback
    implements EnrollListener
{

    EnrollResultCallback(EnrollActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onEnrolled(EnrollManager manager, PluginSet result)
    {
        activity.runOnUiThread(new ResultRunnable(this, manager, result));
    }

    final EnrollActivity activity;
}
