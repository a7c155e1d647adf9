/*
 * Downloads one URL into a local file on its own DownloadThread, resuming from the file's current
 * length and retrying failed attempts. start() fills the shared DownloadState and launches the
 * thread. cancel() clears the running flag, which the worker polls between chunks. Every access to
 * the state is synchronized on the task, so getState() returns a consistent copy.
 */
package com.wellelix.android.athena.plugin.installer;

import com.wellelix.android.athena.core.ServerHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

class DownloadTask {

  private ServerHost session = null;
  private DownloadListener listener = null;
  private DownloadState state = null;
  private DownloadThread thread = null;

  public DownloadTask(ServerHost session, DownloadListener listener) {
    super();
    if (session == null)
      throw new NullPointerException();
    if (listener == null)
      throw new NullPointerException();
    this.session = session;
    this.listener = listener;
    state = new DownloadState();
    thread = new DownloadThread(this);
  }

  /**
   * Runs on the worker thread and allows at most three attempts with two 5 s pauses between them.
   * The third IOException, or an interrupt during the sleep, is stored as the state's error.
   */
  final void downloadWithRetries() {
    final int maxRetries = 3;
    final int sleepMillis = 5000;
    int retries = 0;
    try {
      while (retries < maxRetries) {
        try {
          retries++;
          downloadOnce();
          break;
        } catch (IOException ex) {
          synchronized(this) {
            // Cancellation stops retrying at once instead of sleeping and trying again.
            if (!state.isRunning()) {
              break;
            }
          }
          if (retries >= maxRetries)
            throw ex;
          Thread.sleep(sleepMillis);
        }
      }
    } catch (Exception ex) {
      synchronized(this) {
        state.setError(ex);
      }
    } finally {
      synchronized(this) {
        // The listener is told only when the download was not cancelled; success and stored errors
        // both count. It is called while the task lock is held, and running is cleared afterwards.
        if (state.isRunning()) {
          listener.onDownloadFinished(this);
        }
        state.setRunning(false);
      }
    }
  }

  @SuppressWarnings("resource")
  private void downloadOnce() throws IOException {
    RandomAccessFile file = null;
    InputStream stream = null;
    HttpURLConnection connection = null;
    try {
      synchronized(this) {
        if (!state.isRunning()) {
          throw new IOException("Cancelled");
        }
      }
      file = new RandomAccessFile(state.getFilePath(), "rw");
      connection = (HttpURLConnection)session.openConnection(state.getUrl());
      connection.setAllowUserInteraction(false);
      connection.setConnectTimeout(10 * 1000);
      connection.setReadTimeout(30 * 1000);
      connection.setUseCaches(false);
      // A non-empty file from an earlier attempt is resumed by asking only for the bytes from its
      // length onward.
      if (file.length() > 0) {
        connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
      }
      int status = connection.getResponseCode();
      // 200 means the server ignored the range and is sending the whole body, so the partial file
      // is truncated. 206 appends to it. Any other status fails this attempt.
      if (status == HttpURLConnection.HTTP_OK) {
        file.setLength(0);  // reset
      } else if (status != HttpURLConnection.HTTP_PARTIAL) {
        // 416: requested range not satisfiable
        if (status == 416) {
          // After 416 the file is emptied, so the retry sends no Range header and starts over.
          file.setLength(0);  // reset
        }
        throw new IOException(status + " " + connection.getResponseMessage());
      }
      // Positions the write at the end so that partial content is appended after the bytes already
      // on disk.
      file.seek(file.length());
      stream = connection.getInputStream();
      byte[] buffer = new byte[8192];
      while (true) {
        // Cancellation is checked once per 8 KiB chunk, so cancel() takes effect within one read.
        synchronized(this) {
          if (!state.isRunning()) {
            throw new IOException("Cancelled");
          }
        }
        int bytesread = stream.read(buffer);
        if (bytesread <= 0)
          break;
        file.write(buffer, 0, bytesread);
      }
    } finally {
      // Each close is attempted separately and its exception ignored, so a null or failed resource
      // does not stop the others from closing.
      try {
        stream.close();
      } catch (Exception ex) {
        // ignore
      }
      try {
        connection.disconnect();
      } catch (Exception ex) {
        // ignore
      }
      try {
        file.close();
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  public synchronized void cancel() {
    state.setRunning(false);
  }

  public synchronized void start(String url, String filePath, Object result) {
    if (url == null)
      throw new NullPointerException();
    if (filePath == null)
      throw new NullPointerException();
    // The thread can be started only once, so a second start() on the same task throws.
    if (thread.getState() != Thread.State.NEW)
      throw new IllegalStateException();
    state.setRunning(true);
    state.setUrl(url);
    state.setFilePath(filePath);
    state.setResult(result);
    thread.start();
  }

  public synchronized DownloadState getState() {
    return new DownloadState(state);
  }

}
