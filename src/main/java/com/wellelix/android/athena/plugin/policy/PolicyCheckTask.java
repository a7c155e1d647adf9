/*
 * A second lock posted by scheduleCheck, run on the main looper one second after the first.
 */
package com.wellelix.android.athena.plugin.policy;

class PolicyCheckTask implements Runnable {

    final PolicyEngine engine;

    PolicyCheckTask(PolicyEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.admin.lockNow();
    }

}
