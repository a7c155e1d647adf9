/*
 * While the engine is started, listens for the engine's update action and re-applies the policy
 * one second after each broadcast, on the engine's handler.
 */
package com.wellelix.android.athena.plugin.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class PolicyUpdateReceiver extends BroadcastReceiver {

    final PolicyEngine engine;

    public PolicyUpdateReceiver(PolicyEngine engine) {
        super();

        this.engine = engine;

        IntentFilter filter = new IntentFilter("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
        // Registration happens in the constructor, so creating a receiver starts listening; only
        // senders holding the app's "<package>.permission.BROADCAST" permission reach it.
        engine.context.registerReceiver(this, filter, engine.context.getPackageName() + ".permission.BROADCAST", null);
    }

    public void unregister() {
        try {
            engine.context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE")) {
            boolean quiet = intent.getBooleanExtra("quiet", false);
            // The quiet extra defaults to false, and the apply is deferred through the handler
            // rather than run inside onReceive.
            engine.handler.postDelayed(new ReceiverUpdateTask(this, quiet), 1000);
        }
    }

}
