package com.wellelix.android.athena.host;

/**
 * Receives the outcome of an enrollment run, on the run's own thread (not the UI thread).
 */
interface EnrollListener {

    /**
     * @param manager the run that answers
     * @param result a null message when the device is enrolled; otherwise the message ("" for none)
     *        and the prompts to show in its entries
     */
    void onEnrolled(EnrollManager manager, PluginSet result);
}
