package com.wellelix.android.athena.host;

/**
 * Runs the fetcher's download work once, on its own background thread.
 */
class LibraryFetchThread extends Thread
{
    // ==========================================================
    // Members
    // ==========================================================

    final LibraryFetcher fetcher;

    // ==========================================================
    // Constructors
    // ==========================================================

    public LibraryFetchThread(LibraryFetcher owner)
    {
        // The priority is relative to the constructing thread, not a fixed level.
        super("LibraryFetcher");
        this.fetcher = owner;

        // Use one priority level lower than the creating thread
        this.setPriority(Thread.currentThread().getPriority() - 1);
    }

    // ==========================================================
    // Events
    // ==========================================================

    @Override
    public void run()
    {
        // Pass off the thread to the fetcher for downloading
        this.fetcher.runDownloads();
    }
}
