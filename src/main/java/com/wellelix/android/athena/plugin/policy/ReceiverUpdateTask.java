/*
 * Carries one broadcast's quiet flag to applyPolicy; stop removes it from the handler if it has
 * not yet run.
 */
package com.wellelix.android.athena.plugin.policy;

class ReceiverUpdateTask implements Runnable {

    final PolicyUpdateReceiver receiver;
    final boolean quiet;

    ReceiverUpdateTask(PolicyUpdateReceiver receiver, boolean quiet) {
        this.receiver = receiver;
        this.quiet = quiet;
    }

    @Override
    public void run() {
        receiver.engine.applyPolicy(quiet);
    }

}
