/*
 * Worker thread that runs FileDownloader's retry loop for its owner. Each FileDownloader creates
 * one and starts it once from start().
 */
package com.wellelix.android.athena.host;

class DownloadThread extends Thread
{
    // ==========================================================
    // Members
    // ==========================================================

    final FileDownloader owner;

    // ==========================================================
    // Constructors
    // ==========================================================

    public DownloadThread(FileDownloader owner)
    {
        // Fixed thread name, which shows up in debuggers and thread dumps.
        super("LibraryDownload");
        this.owner = owner;

        // Use one priority level lower than the creating thread
        this.setPriority(Thread.currentThread().getPriority() - 1);
    }

    // ==========================================================
    // Methods
    // ==========================================================

    @Override
    public void run()
    {
        // Returns when the downloader finishes, fails or is cancelled.
        this.owner.runWithRetries();
    }
}
