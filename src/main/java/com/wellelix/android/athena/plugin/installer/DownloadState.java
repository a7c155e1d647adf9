package com.wellelix.android.athena.plugin.installer;

/**
 * Holds the mutable state of one download: its running flag, source URL, target file, the caller's
 * result object and the last error. DownloadTask changes it only while holding its own lock, and
 * hands readers copies so they see one consistent snapshot.
 */
public class DownloadState {

  private boolean running = false;
  private String url = null;
  private String filePath = null;
  private Object result = null;
  private Exception error = null;

  public DownloadState() {
    super();
    // do nothing
  }

  /**
   * Shallow copy: the result and error objects are shared with the source, not cloned.
   */
  public DownloadState(DownloadState value) {
    super();
    if (value == null)
      throw new NullPointerException();
    running = value.running;
    url = value.url;
    filePath = value.filePath;
    result = value.result;
    error = value.error;
  }

  public void setError(Exception value) {
    error = value;
  }

  public void setResult(Object value) {
    result = value;
  }

  public void setUrl(String value) {
    url = value;
  }

  public void setRunning(boolean value) {
    running = value;
  }

  public boolean isRunning() {
    return running;
  }

  public String getUrl() {
    return url;
  }

  public void setFilePath(String value) {
    filePath = value;
  }

  public String getFilePath() {
    return filePath;
  }

  public Object getResult() {
    return result;
  }

  public Exception getError() {
    return error;
  }

}
