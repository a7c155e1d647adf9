/*
 * Records the progress of one file download: whether it is running, its source URL and target
 * path, its byte counts and any error that ended it. The class does no locking of its own.
 * FileDownloader guards its instance by synchronizing on it and hands out copies made with the
 * copy constructor, so readers get a consistent snapshot.
 */
package com.wellelix.android.athena.host;

public class DownloadState
{
    // ==========================================================
    // Members
    // ==========================================================

    private boolean running = false;
    private String url = null;
    private String path = null;
    /**
     * Zero also stands for an unknown length, which FileDownloader reports when the server gives
     * no content length.
     */
    private long totalBytes = 0;
    private long downloadedBytes = 0;
    /**
     * FileDownloader sets this when the download ends by any exception, including a cancellation
     * or the last failed retry, and it stays null after success.
     */
    private Exception error = null;

    // ==========================================================
    // Constructors
    // ==========================================================

    public DownloadState()
    {
    }

    /**
     * Copies each field one by one, and the error object itself is shared, not cloned.
     */
    public DownloadState(DownloadState original)
    {
        // Verify the source
        if (original == null)
            throw new NullPointerException();

        // Copy properties
        this.running = original.running;
        this.url = original.url;
        this.path = original.path;
        this.totalBytes = original.totalBytes;
        this.downloadedBytes = original.downloadedBytes;
        this.error = original.error;
    }

    // ==========================================================
    // Mutators
    // ==========================================================

    public void setTotalBytes(long value)
    {
        this.totalBytes = value;
    }

    public void setError(Exception value)
    {
        this.error = value;
    }

    public void setUrl(String value)
    {
        this.url = value;
    }

    public void setRunning(boolean value)
    {
        this.running = value;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setDownloadedBytes(long value)
    {
        this.downloadedBytes = value;
    }

    public void setPath(String value)
    {
        this.path = value;
    }

    public String getPath()
    {
        return this.path;
    }

    // ==========================================================
    // Accessors
    // ==========================================================

    public long getTotalBytes()
    {
        return this.totalBytes;
    }

    public long getDownloadedBytes()
    {
        return this.downloadedBytes;
    }

    public Exception getError()
    {
        return this.error;
    }
}
