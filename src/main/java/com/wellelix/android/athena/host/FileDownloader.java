package com.wellelix.android.athena.host;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Downloads one URL to one file on a background thread, resuming from any bytes already in the
 * file. Each instance can run only once, because its thread cannot be restarted.
 */
class FileDownloader
{
    // ==========================================================
    // Members
    // ==========================================================

    private Context context = null;
    /**
     * Also serves as the lock for every read and write of its fields from both the caller and the
     * download thread.
     */
    private final DownloadState state = new DownloadState();
    /**
     * Created together with the downloader, so start can succeed only once per instance.
     */
    private final DownloadThread thread = new DownloadThread(this);

    // ==========================================================
    // Constructors
    // ==========================================================

    public FileDownloader(Context context)
    {
        // Verify the context
        if (context == null)
            throw new NullPointerException();

        this.context = context;
    }

    // ==========================================================
    // Methods
    // ==========================================================

    final void runWithRetries()
    {
        // Retry downloading the file up to five times. The user can always
        // decide to cancel the download if it takes too long.
        try
        {
            // Attempts 0 through 4. An IOException after a cancel, or on the fifth attempt, is
            // rethrown and recorded by the outer catch.
            for (int i = 0; i < 5; ++i)
            {
                try
                {
                    // Try to access the file
                    try
                    {
                        this.download();
                        // Success ends the loop and leaves the error null.
                        break;
                    }

                    // Did the user cancel the download?
                    catch (IOException ie)
                    {
                        // Stop if user cancelled or we've already tried five times
                        if (!this.isRunning() || i >= 4)
                            throw ie;

                        // Wait 5 seconds and try again
                        Thread.sleep(5000);
                    }
                }

                // A serious error occurred and more attempts probably won't help
                catch (Exception e)
                {
                    // Reached for non-IO failures, for an interrupted sleep, and for IOExceptions
                    // rethrown after a cancel or on the last attempt.
                    synchronized (this.state)
                    {
                        this.state.setError(e);
                    }
                    break;
                }
            }
        }

        // Set running to false
        finally
        {
            // Runs even on unchecked errors, so observers always see running as false once the
            // thread ends.
            synchronized (this.state)
            {
                this.state.setRunning(false);
            }
        }
    }

    private void download() throws IOException
    {
        // Open the file and connect to the server
        RandomAccessFile output = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try
        {
            // Stop if the download was cancelled
            if (!this.isRunning())
                throw new IOException("Cancelled");

            // Create the output file
            output = new RandomAccessFile(this.state.getPath(), "rw");

            // Connect to the server
            connection = (HttpURLConnection)HttpConnectionFactory.getInstance(this.context).openConnection(this.state.getUrl());

            // Perform the setup
            connection.setAllowUserInteraction(false);
            // Timeouts are in milliseconds: 10 s to connect and 30 s between reads. A timeout
            // throws an IOException, which counts as a retryable attempt.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Bypasses any HTTP cache so that range requests reach the server.
            connection.setUseCaches(false);

            // If no data has been written yet, just start downloading
            // normally.
            if (output.length() > 0)
                // Download at current file offset by setting the "Range" request property
                // to "bytes=x-" where x is the current content length.
                connection.setRequestProperty("Range", "bytes=" + output.length() + "-");

            // Check the response code
            int code = connection.getResponseCode();
            switch (code)
            {
                // 206 Partial Content means the server honored the range, so existing bytes are
                // kept and new data is appended.
                case HttpURLConnection.HTTP_PARTIAL:
                    break;

                case HttpURLConnection.HTTP_OK:
                    // 200 means the server sent the full file instead of a
                    // partial response, so start from the beginning.
                    output.setLength(0);
                    break;

                default:
                    // 416 says "requested range not satisfiable", so the
                    // cached file no longer matches the server's. Reset it to
                    // zero so the next attempt downloads from the beginning.
                    if (code == 416)
                        output.setLength(0);
                    // Any other code, including 416, ends this attempt with an IOException, which
                    // runWithRetries may retry.
                    throw new IOException("" + code + " " + connection.getResponseMessage());
            }

            // Set the downloaded bytes and total bytes. On a 200 OK,
            // output.length() will start out at zero.
            synchronized (this.state)
            {
                // An unknown content length is reported as zero total bytes
                if (connection.getContentLength() < 0)
                    this.state.setTotalBytes(0);
                else this.state.setTotalBytes(connection.getContentLength() + output.length());
                // Example: a 1000-byte file resumed with a 206 whose content length is 4000
                // reports 5000 total bytes and 1000 downloaded.
                this.state.setDownloadedBytes(output.length());
            }

            // Seek to the end of the file for writing
            output.seek(output.length());

            // Write the file from the input stream
            input = connection.getInputStream();
            // 64 KB read buffer. Progress is updated after each chunk is written.
            byte[] buffer = new byte[65536];
            int bytes;
            // A read into a non-empty buffer returns at least one byte, or -1 at end of stream, so
            // the loop ends only at end of stream.
            while (true)
            {
                // Stop if the user cancelled the download
                if (!this.isRunning())
                    throw new IOException("Cancelled");

                // Are we done yet?
                if ((bytes = input.read(buffer)) <= 0)
                    break;

                // Write to the output
                output.write(buffer, 0, bytes);
                synchronized (this.state)
                {
                    // Progress is taken from the file length, which includes bytes kept from
                    // earlier attempts.
                    this.state.setDownloadedBytes(output.length());
                }
            }
        }
        finally
        {
            // Close the input stream
            if (input != null)
            {
                // Close failures are ignored so they cannot hide the result or the exception from
                // the body.
                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                }
            }

            // Close the connection
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception e)
                {
                }
            }

            // Close the file
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Checked before connecting and before every read, so a cancel takes effect within one read or
     * one timeout.
     */
    private boolean isRunning()
    {
        synchronized (this.state)
        {
            return this.state.isRunning();
        }
    }

    /**
     * Only clears the flag. The thread notices at its next check and ends with a Cancelled
     * IOException recorded as the error.
     */
    public void cancel()
    {
        synchronized (this.state)
        {
            this.state.setRunning(false);
        }
    }

    /**
     * Throws IllegalStateException on a second call, because the thread has left the NEW state.
     * All fields are set before the thread starts so that it sees them.
     */
    public void start(String url, String path)
    {
        synchronized (this.state)
        {
            // Validate the status of the thread
            if (this.thread.getState() != Thread.State.NEW)
                throw new IllegalStateException();

            // Validate the arguments
            if (url == null)
                throw new NullPointerException();
            if (path == null)
                throw new NullPointerException();

            // Initialize state
            this.state.setRunning(true);
            this.state.setUrl(url);
            this.state.setPath(path);

            // Start the fetch thread
            this.thread.start();
        }
    }

    public DownloadState getState()
    {
        synchronized (this.state)
        {
            // Returns a copy so callers get a consistent snapshot without holding the lock.
            return new DownloadState(this.state);
        }
    }
}
