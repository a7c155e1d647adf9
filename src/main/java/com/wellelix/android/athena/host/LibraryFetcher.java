/*
 * Downloads queued library items one at a time into cache directories keyed by name and version,
 * reporting progress as broadcasts. onCreate creates the stop latch, starts a LibraryFetchThread
 * and registers a LibraryReceiver. runDownloads polls the LibraryStore queue about once a second
 * while holding a partial wake lock and a Wi-Fi lock. broadcastUpdate packs key/value pairs into
 * an ACTION_UPDATE intent and logs errors. The "Done" pair sent by onDestroy sets the latch, which
 * ends both the polling loop and any later broadcasts.
 */
package com.wellelix.android.athena.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.WakeLockHolder;
import com.wellelix.android.athena.core.WifiLockHolder;

import java.io.File;
import java.io.IOException;

public class LibraryFetcher extends Service {

  private BooleanLatch stopSignal = null;
  private LibraryStore downloadQueue = null;
  private LibraryFetchThread queueWorker = null;
  private LibraryReceiver queueMonitor = null;

  /**
   * selected and downloader are always set and cleared together, so selected is non-null whenever
   * a download is running.
   */
  void runDownloads() {
    FileDownloader downloader = null;
    LibraryItem selected = null;
    WakeLockHolder deviceLocker = null;
    WifiLockHolder networkLocker = null;
    try {
      deviceLocker = WakeLockHolder.acquire(LibraryFetcher.this, PowerManager.PARTIAL_WAKE_LOCK, "LibraryFetcher");
      networkLocker = WifiLockHolder.acquire(LibraryFetcher.this, "LibraryFetcher");
      // Items are compared by getId(), which is also broadcast as the "ID".
      do {
        LibraryItem candidate = downloadQueue.getNextQueued();
        // Drop the running download when the head of the queue changes
        if (downloader!=null && (candidate==null || candidate.getId()!=selected.getId())) {
          downloader.cancel();
          downloader = null;
          selected = null;
        }
        if (candidate==null) break;
        if (downloader==null) {
          downloader = new FileDownloader(LibraryFetcher.this);
          File cacheDir = downloadQueue.getCacheFile(candidate.getName(), candidate.getVersion());
          cacheDir.mkdirs();
          File cacheFile = new File(cacheDir, candidate.getFile());
          // A file name that resolves outside its cache directory, such as one containing "..", is
          // rejected. The item's queue value is set to 0, an error is broadcast, and continue goes
          // to the one-second wait before the next pass.
          if (!isInsideDir(cacheDir, cacheFile)) {
            downloader = null;
            downloadQueue.setQueue(candidate.getId(), 0L);
            broadcastUpdate("ID", candidate.getId(),
                "Name", candidate.getName(), "Version", candidate.getVersion(),
                "Queue", 0L, "Error", new IOException("Invalid file name: " + candidate.getFile()));
            continue;
          }
          downloader.start(candidate.getLink(), cacheFile.getPath());
          selected = candidate;
        }
        if (downloader!=null) {
          DownloadState downloadState = downloader.getState();
          if (downloadState.isRunning()) {
            // Progress is stored in the queue and broadcast on every pass while the transfer runs.
            downloadQueue.updateProgress(selected.getId(), downloadState.getTotalBytes(), downloadState.getDownloadedBytes());
            broadcastUpdate("ID", selected.getId(),
                "Name", selected.getName(), "Version", selected.getVersion(),
                "Length", downloadState.getTotalBytes(), "Progress", downloadState.getDownloadedBytes());
          } else {
            Exception downloadError = downloadState.getError();
            if (downloadError==null) {
              // A transfer that stopped without error sets the queue value to -1. A failed one
              // sets it to 0 and carries the error.
              downloadQueue.setQueue(selected.getId(), -1L);
              broadcastUpdate("ID", selected.getId(),
                  "Name", selected.getName(), "Version", selected.getVersion(),
                  "Queue", -1L);
            } else {
              downloadQueue.setQueue(selected.getId(), 0L);
              broadcastUpdate("ID", selected.getId(),
                  "Name", selected.getName(), "Version", selected.getVersion(),
                  "Queue", 0L, "Error", downloadError);
            }
            downloader = null;
            selected = null;
          }
        }
      } while (!stopSignal.awaitSignal(1000L));
    } catch (Exception e) {
      broadcastUpdate("Error", e);
    } finally {
      // Any running transfer is cancelled and both locks are released, whether the loop ended
      // normally or by exception, before the service stops itself.
      if (downloader!=null) downloader.cancel();
      if (networkLocker!=null) networkLocker.release();
      if (deviceLocker!=null) deviceLocker.release();
      stopSelf();
    }
  }

  /**
   * Compares canonical paths after adding a trailing separator, so "/cache/ab" does not accept
   * "/cache/abc/file".
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
    return filePath.startsWith(dirPath);
  }

  private void logError(int severity, String message) {
    HostLogger.getInstance(LibraryFetcher.this).write(severity, "LibraryFetcher", message);
  }

  /**
   * Arguments are read as key/value pairs. A trailing odd element, non-String keys and null values
   * are ignored, and other value types, such as exceptions, are sent as their toString text.
   */
  synchronized void broadcastUpdate(Object... parameters) {
    if (!stopSignal.isSignaled()) {
      Intent intent = new Intent("com.wellelix.android.athena.host.LibraryFetcher.ACTION_UPDATE");
      for (int i=0;i+1<parameters.length;i+=2) {
        if (parameters[i] instanceof String) {
          Object value = parameters[i+1];
          if (value instanceof String) intent.putExtra((String)parameters[i], (String)value);
          else if (value instanceof Boolean) intent.putExtra((String)parameters[i], (Boolean)value);
          else if (value instanceof Integer) intent.putExtra((String)parameters[i], (Integer)value);
          else if (value instanceof Long) intent.putExtra((String)parameters[i], (Long)value);
          else if (value!=null) intent.putExtra((String)parameters[i], value.toString());
        }
      }
      // The "Done" broadcast is still sent, because the latch is checked before this point, but
      // every later call sends nothing.
      if (intent.getBooleanExtra("Done", false)) stopSignal.setSignaled(true);
      String value = intent.getStringExtra("Error");
      if (value!=null) {
        String name = intent.getStringExtra("Name");
        String version = intent.getStringExtra("Version");
        // Errors are logged with the item's name and version when both are present, for example
        // "... (lib 1.2)".
        if (name!=null && version!=null) value += " (" + name + " " + version + ")";
        logError(1, value);
      }
      sendBroadcast(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public synchronized void onCreate() {
    super.onCreate();
    stopSignal = new BooleanLatch();
    downloadQueue = LibraryStore.getInstance(LibraryFetcher.this);
    queueWorker = new LibraryFetchThread(LibraryFetcher.this);
    queueWorker.start();
    queueMonitor = new LibraryReceiver(LibraryFetcher.this);
    queueMonitor.register();
    // An update with no extras is announced once at start.
    broadcastUpdate();
  }

  @Override
  public synchronized void onDestroy() {
    queueMonitor.unregister();
    broadcastUpdate("Done", true);
    super.onDestroy();
  }

}
