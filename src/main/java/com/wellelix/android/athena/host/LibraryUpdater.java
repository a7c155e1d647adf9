/*
 * Refreshes the library catalog from the manifest URL stored in HostDatabase, then refreshes
 * expired icons, reporting each step as an ACTION_UPDATE broadcast. runUpdate runs the two steps
 * in order under a partial wake lock and stops the service afterwards. A failure in the manifest
 * step is broadcast and does not prevent the icon step. The stop latch, set by the "Done"
 * broadcast from onDestroy, interrupts downloads in progress, skips saving a parsed catalog and
 * ends the icon loop early.
 */
package com.wellelix.android.athena.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;

import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.ChunkedOutputStream;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class LibraryUpdater extends Service {

  private BooleanLatch stopSignal = null;
  private LibraryStore libraryStore = null;
  private UpdaterThread updateWorker = null;
  private QueryReceiver updateMonitor = null;

  /**
   * Reads a whole response into memory through HttpConnectionFactory, with a 10 s connect and 30 s
   * read timeout. Any status other than 200 throws an IOException with the code and message.
   */
  private ChunkedOutputStream fetchUrl(String link) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)HttpConnectionFactory.getInstance(LibraryUpdater.this).openConnection(link);
    try {
      connection.setAllowUserInteraction(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);
      connection.setUseCaches(false);
      int code = connection.getResponseCode();
      if (code!=HttpURLConnection.HTTP_OK) throw new IOException(code + " " + connection.getResponseMessage());
      InputStream stream = connection.getInputStream();
      try {
        byte[] chunk = new byte[8192];
        ChunkedOutputStream writer = new ChunkedOutputStream();
        for (int n=stream.read(chunk);n>0;n=stream.read(chunk)) {
          if (stopSignal.isSignaled()) throw new IOException("Interrupted");
          // The cap is 1048576 bytes. After 128 full 8192-byte chunks, which is exactly 1048576,
          // the next chunk of any size throws.
          if (writer.getSize()+n>1048576) throw new IOException("Response Is Too Large");
          writer.write(chunk, 0, n);
        }
        return writer;
      } finally {
        // The stream and connection are closed even on error, and failures while closing are
        // ignored.
        try { stream.close(); } catch (Exception ignored) { }
      }
    } finally {
      try { connection.disconnect(); } catch (Exception ignored) { }
    }
  }

  void runUpdate() {
    WakeLockHolder deviceLocker = WakeLockHolder.acquire(LibraryUpdater.this, PowerManager.PARTIAL_WAKE_LOCK, "LibraryUpdater");
    try {
      try {
        // Each step has its own catch, so the icons are still refreshed when the manifest fetch
        // fails.
        fetchManifest();
      } catch (Exception e) {
        broadcastUpdate("Error", e);
      }
      try {
        fetchIcons();
      } catch (Exception e) {
        broadcastUpdate("Error", e);
      }
    } finally {
      deviceLocker.release();
      stopSelf();
    }
  }

  private void logError(int severity, String message) {
    HostLogger.getInstance(LibraryUpdater.this).write(severity, "LibraryUpdater", message);
  }

  /**
   * Pairs are handled as in LibraryFetcher. After a "Done" pair sets the latch, later calls send
   * nothing.
   */
  synchronized void broadcastUpdate(Object... parameters) {
    if (!stopSignal.isSignaled()) {
      Intent intent = new Intent("com.wellelix.android.athena.host.LibraryUpdater.ACTION_UPDATE");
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
      if (intent.getBooleanExtra("Done", false)) stopSignal.setSignaled(true);
      String value = intent.getStringExtra("Error");
      if (value!=null) logError(1, value);
      sendBroadcast(intent);
    }
  }

  private void fetchManifest() throws IOException {
    if (!stopSignal.isSignaled()) {
      String link = HostDatabase.getInstance(LibraryUpdater.this).getProperty("library_manifest_url");
      // An empty manifest URL skips the catalog refresh without error.
      if (link.length()!=0) {
        ChunkedOutputStream buffer = fetchUrl(link);
        ManifestParser catalog = new ManifestParser(buffer.toInputStream(), link);
        // A catalog parsed after the stop signal is discarded rather than saved.
        if (!stopSignal.isSignaled()) {
          libraryStore.saveCatalog(catalog);
          broadcastUpdate("Reload", true);
        }
      }
    }
  }

  private void fetchIcons() {
    if (!stopSignal.isSignaled()) {
      for (String link : libraryStore.getExpiredIcons()) {
        try {
          ChunkedOutputStream buffer = fetchUrl(link);
          Bitmap image = BitmapFactory.decodeStream(buffer.toInputStream());
          // Data that does not decode as an image is treated like a failed fetch: it is caught
          // below and that icon is skipped.
          if (image==null) throw new IOException();
          // Each icon is stored as a 48x48 filtered scale of the download, re-encoded as PNG.
          image = Bitmap.createScaledBitmap(image, 48, 48, true);
          buffer = new ChunkedOutputStream();
          image.compress(Bitmap.CompressFormat.PNG, 100, buffer);
          byte[] bytes = new byte[buffer.getSize()];
          buffer.toInputStream().read(bytes);
          libraryStore.saveIcon(link, bytes);
          broadcastUpdate("Icon", link);
        } catch (IOException ignored) { }
        // Stopped early: leave the remaining icons untouched
        if (stopSignal.isSignaled()) return;
      }
      // Unused icons are removed only after a full pass over the expired icons.
      libraryStore.removeUnusedIcons();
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
    libraryStore = LibraryStore.getInstance(LibraryUpdater.this);
    updateWorker = new UpdaterThread(LibraryUpdater.this);
    updateWorker.start();
    updateMonitor = new QueryReceiver(LibraryUpdater.this);
    updateMonitor.register();
    broadcastUpdate();
  }

  @Override
  public synchronized void onDestroy() {
    updateMonitor.unregister();
    broadcastUpdate("Done", true);
    super.onDestroy();
  }

}
