/*
 * Posted to the UI thread by EnrollResultCallback, it passes the stored manager and result to the
 * owning activity's onEnrollResult.
 */
package com.wellelix.android.athena.host;

class ResultRunnable
    implements Runnable
{

    ResultRunnable(EnrollResultCallback owner, EnrollManager manager, PluginSet result)
    {
        super();
        this.owner = owner;
        this.manager = manager;
        this.result = result;
    }

    public void run()
    {
        owner.activity.onEnrollResult(manager, result);
    }

    final EnrollResultCallback owner;
    final EnrollManager manager;
    final PluginSet result;
}
