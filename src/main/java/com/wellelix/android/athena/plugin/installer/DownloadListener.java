package com.wellelix.android.athena.plugin.installer;

/**
 * Callback a DownloadTask invokes when a download ends without cancellation.
 */
public interface DownloadListener {

  public void onDownloadFinished(DownloadTask task);

}
