/*
 * Runs one enrollment in the background: create copies the request and starts a thread whose run
 * calls enroll and reports once to the listener. enroll encodes the named entries as a form and
 * tries each configured path until a POST returns a reply. It then either turns the server's
 * failure into a PluginSet of prompts, or writes every returned file under files/assets.new and
 * restarts HostEngine. The listener field is volatile so that a cancel from another thread is seen
 * by run.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.XmlResources;
import com.wellelix.android.athena.core.AppInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * One enrollment run on its own thread. The request's entries are posted as a form
 * (application/x-www-form-urlencoded, UTF-8) to each path of the xml resource config_enroll_paths
 * in turn on the request's server, until one answers with a reply that ResponseParser reads. The
 * server is host[:port], the scheme is https with force SSL, and "https.naive:" with naive SSL as
 * well.
 */
class EnrollManager implements Runnable {

  private final Context context;
  private final PluginSet request;
  private volatile EnrollListener listener;

  private EnrollManager(Context context, PluginSet request, EnrollListener listener) {
    this.context = context;
    this.request = request;
    this.listener = listener;
  }

  /**
   * Starts a run on a copy of the request, so the caller may go on changing its own.
   */
  static EnrollManager create(Context context, PluginSet request, EnrollListener listener) {
    // The application context keeps the thread from holding on to an activity that has closed.
    EnrollManager manager = new EnrollManager(context.getApplicationContext(), new PluginSet(request), listener);
    new Thread(manager, "EnrollManager").start();
    return manager;
  }

  /**
   * The listener is not called after this. A request already sent is not taken back.
   */
  void cancel() {
    listener = null;
  }

  /**
   * Answers once: a network or reply error gives the request back with the enroll_failed message,
   * so the prompts and their values stay. On success the enroll screens are closed as well.
   */
  @Override
  public void run() {
    PluginSet result;
    try {
      result = enroll();
    } catch (Exception e) {
      // Catching Exception also covers runtime errors, including a failure in HostEngine.start
      // after the files were written, which is then reported as a failed enrollment as well.
      result = new PluginSet(request);
      result.setMessage(context.getString(StringResources.enroll_failed));
    }
    // Read once into a local, so a cancel between the check and the call can't make it null.
    EnrollListener current = listener;
    if (current != null) current.onEnrolled(this, result);
    // A null message marks success; ACTION_CLOSE is sent even when the run was cancelled.
    if (result.getMessage() == null) context.sendBroadcast(new Intent("com.wellelix.android.athena.host.EnrollActivity.ACTION_CLOSE"));
  }

  /**
   * A failure maps each prompt onto an entry (its label becomes the caption) and its target onto
   * the request's target. A success writes the files into
   * files/assets.new and restarts the engine, whose AssetUpdater installs them.
   */
  @SuppressWarnings("unchecked")
  private PluginSet enroll() throws IOException {
    StringBuilder form = new StringBuilder();
    for (PluginEntry entry : request.getEntries()) {
      // Static texts have no name and carry no value.
      if (entry.getName().length() == 0) continue;
      // Example: entries user and pin with values a and 1 give user=a&pin=1, with '&' only between
      // pairs.
      if (form.length() > 0) form.append('&');
      form.append(AppInfo.urlEncode(entry.getName())).append('=').append(AppInfo.urlEncode(entry.getValue()));
    }
    String url = null;
    ResponseParser reply = null;
    // This default is thrown only when config_enroll_paths lists no path; otherwise the last
    // path's failure replaces it.
    IOException error = new IOException("No enrollment path");
    for (String path : readPaths()) {
      // url keeps the last path tried, which after a break is the one that answered. File sources
      // are resolved against it below.
      url = (request.isForceSsl() ? "https://" : "http://") + request.getServer() + path;
      try {
        reply = post(url, form.toString());
        break;
      } catch (IOException e) {
        // Only IOException moves on to the next path; a runtime exception from post ends the run.
        error = e;
      }
    }
    if (reply == null) throw error;
    PluginSet result = new PluginSet();
    FailureInfo failure = reply.getFailure();
    // A failure reply returns the prompts and touches no files.
    if (failure != null) {
      result.setMessage(failure.getError());
      result.setTarget(failure.getTarget());
      for (TrimmedTexts prompt : (List<TrimmedTexts>)failure.getPrompts()) {
        PluginEntry entry = new PluginEntry();
        entry.setName(prompt.getName());
        entry.setType(prompt.getType());
        entry.setHint(prompt.getHint());
        entry.setCaption(prompt.getLabel());
        entry.setValue(prompt.getValue());
        result.getEntries().add(entry);
      }
      return result;
    }
    List<PluginArtifact> files = (List<PluginArtifact>)reply.getSuccess().getItems();
    // Every file is at hand before the first is written, so a failed fetch leaves no partial set.
    for (PluginArtifact file : files) {
      // A file without inline data is fetched from its source, resolved against the answering URL.
      // A relative source lands beside the enrollment path, and an absolute one is used as is.
      if (file.getData() == null) file.setData(fetch(new URL(new URL(url), file.getSource()).toString()));
    }
    File folder = new File(context.getFilesDir(), "assets.new");
    // The mkdirs result is not checked; an unwritable folder shows up as an exception when the
    // first file is opened.
    folder.mkdirs();
    for (PluginArtifact file : files) {
      File target = new File(folder, file.getName());
      // Names may contain subfolders, so each file's own parent is created too.
      target.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(target);
      try {
        out.write(file.getData());
      } finally {
        out.close();
      }
    }
    // The engine is only restarted once every file is written and closed.
    HostEngine.getInstance(context).start(true);
    return result;
  }

  private List<String> readPaths() throws IOException {
    List<String> paths = new ArrayList<String>();
    XmlResourceParser parser = context.getResources().getXml(XmlResources.config_enroll_paths);
    try {
      for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
        // Only path elements count, at any depth, and their text is trimmed; an empty element
        // posts to the bare server.
        if (type == XmlPullParser.START_TAG && parser.getName().equals("path")) paths.add(parser.nextText().trim());
      }
    } catch (org.xmlpull.v1.XmlPullParserException e) {
      // Only the parser's message is kept, not the exception as cause.
      throw new IOException(e.getMessage());
    } finally {
      parser.close();
    }
    return paths;
  }

  private URLConnection open(String url) throws IOException {
    if (request.isNaiveSsl() && url.startsWith("https:")) url = "https.naive:" + url.substring(6);
    URLConnection connection = HttpConnectionFactory.getInstance(context).openConnection(url);
    // The same timeouts, 10 s to connect and 30 s per read, apply to both the form POST and file
    // fetches.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    return connection;
  }

  private ResponseParser post(String url, String form) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)open(url);
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      OutputStream out = connection.getOutputStream();
      try {
        out.write(form.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      // HttpURLConnection throws IOException here for status 400 and above, so such a reply moves
      // on to the next path.
      InputStream in = connection.getInputStream();
      try {
        // The parser is built while the stream is open; after that the stream is closed and the
        // connection dropped.
        return new ResponseParser(in);
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  private byte[] fetch(String url) throws IOException {
    InputStream in = open(url).getInputStream();
    try {
      // Each file is read whole into one byte array before anything is written.
      return AppInfo.readStream(in, Integer.MAX_VALUE);
    } finally {
      in.close();
    }
  }
}
