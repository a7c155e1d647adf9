/*
 * Waits ten seconds, then erases the device through the adapter; an interrupted sleep only wipes
 * sooner, and failures are ignored.
 */
package com.wellelix.android.athena.plugin.policy;

class WipeThread extends Thread {

    final PolicyEngine engine;

    WipeThread(PolicyEngine engine, String threadName) {
        super(threadName);
        this.engine = engine;
    }

    public void run() {
        try {
            Thread.sleep(10 * 1000);
        } catch (Exception e) {
        }
        try {
            engine.admin.wipeData();
        } catch (Exception e) {
        }
    }

}
