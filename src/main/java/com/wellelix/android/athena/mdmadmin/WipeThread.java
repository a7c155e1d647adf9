/*
 * Runs WipeEngine.runCleanup on a named thread, off the broadcast-delivery thread.
 */
package com.wellelix.android.athena.mdmadmin;

class WipeThread extends Thread {
    final WipeEngine engine;

    WipeThread(WipeEngine engine, String name) {
        super(name);
        this.engine = engine;
    }

    @Override
    public void run() {
        this.engine.runCleanup();
    }
}
