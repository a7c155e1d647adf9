/*
 * Worker thread that runs a single task's retry loop one priority below its creator.
 */
package com.wellelix.android.athena.plugin.installer;

class DownloadThread extends Thread {

  final DownloadTask task;

  public DownloadThread(DownloadTask task) {
    super("Installer-Download");
    this.task = task;
    setPriority(Thread.currentThread().getPriority() - 1);
  }

  @Override
  public void run() {
    task.downloadWithRetries();
  }

}
