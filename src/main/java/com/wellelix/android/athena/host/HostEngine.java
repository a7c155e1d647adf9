/*
 * Runs a restartable engine on a background thread and answers HTTP work handed to it as a
 * ServerHost. Each engine run rebuilds configuration, loads plugin classes by name, starts the
 * optional push, tunnel and listener services, then blocks on a latch until stop() signals it.
 * Teardown goes in reverse order, and a failed run is retried after a growing delay. The request
 * methods serve SOAP POSTs, static files, rendered templates and status pages, looking resources
 * up across several storage locations. Shared state is read and written under lock, while start()
 * and stop() take the instance monitor.
 */
package com.wellelix.android.athena.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.SystemClock;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.ChunkedOutputStream;
import com.wellelix.android.athena.core.Decoder;
import com.wellelix.android.athena.core.EncryptionHelper;
import com.wellelix.android.athena.core.SoapResponse;
import com.wellelix.android.athena.core.HttpRequest;
import com.wellelix.android.athena.core.HttpResponse;
import com.wellelix.android.athena.core.KeyValueStore;
import com.wellelix.android.athena.core.LimitedInputStream;
import com.wellelix.android.athena.core.Logger;
import com.wellelix.android.athena.core.SoapRequest;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.SoapFault;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.SoapException;
import com.wellelix.android.athena.core.Stopwatch;
import com.wellelix.android.athena.core.TemplateRenderer;
import com.wellelix.android.athena.core.WildcardMatcher;
import com.wellelix.android.athena.mdmadmin.CleanupManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;

/**
 * One process-wide instance from getInstance(); mutable state lives in the fields at the end of
 * the class, most of it set by runLoop() and cleared when a run ends.
 */
class HostEngine
        implements ServerHost {
    /**
     * Class-level synchronization means two threads calling at once still get the same instance;
     * the context passed on later calls is ignored.
     */
    public static synchronized HostEngine getInstance(Context context) {
        if (instance == null) {
            instance = new HostEngine(context);
        }
        return instance;
    }

    /**
     * Keeps only the application context, so the long-lived singleton never holds an Activity.
     * Construction does not start the engine; start() does that.
     */
    private HostEngine(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context.getApplicationContext();
        logger = HostLogger.getLogger(this.context);

        //
        // Register for engine commands.
        //
        new EngineEventReceiver(this);
    }

    /**
     * Every line is tagged with the application name; in this class level 1 is used for failures
     * that end a run, 2 for a plugin that fails to load and 3 for progress.
     */
    private void log(int level,
                             String text) {

        logger.log(level, getAppName(), text);
    }

    /**
     * Each pass of the outer loop is one complete run, from configuration load to teardown, and
     * the loop repeats until the latch created by start() is signaled.
     */
    final void runLoop() {
        // Counts consecutive failed runs, capped at restartDelays.length (5), and picks the wait
        // before the next run; it stays unchanged when a run ends because of stop().
        int restarts = 0;
        try {
            for ( ; !loop.isSignaled(); ) {
                // These locals are declared per pass so the finally block can undo exactly what
                // this run created; timer stays null until every service has started.
                Stopwatch timer = null;
                PendingIntent timerIntent = null;
                List plugins = null;

                try {
                    log(3,
                            "Starting " + getAppName() + " " + getAppVersion());
                    log(3,
                            "Device ID: " + AppInfo.getDeviceId(context));

                    //
                    // Reload assets and configuration.
                    //
                    synchronized (lock) {
                        // Assets and configuration are rebuilt while holding lock, so readers that
                        // synchronize on lock cannot observe configuration while an asset update
                        // is in progress.
                        AssetUpdater.updateAssets(context);
                        config = new HostConfig(context);
                    }

                    //
                    // On a hard start, refresh connections and start the library updater.
                    //
                    String type = config.getString("_start_type");
                    // A missing "_start_type" value reads as "" and counts as a soft start: no
                    // connection refresh and no library updater.
                    if (type.equals("hard")) {
                        // Only a hard start refreshes the shared connection factory and launches
                        // the library updater service; a soft start reuses both as they are.
                        HttpConnectionFactory.getInstance(context).refresh();
                        context.startService(new Intent(context, LibraryUpdater.class));
                    }

                    //
                    // Set up an alarm to periodically broadcast a wakeup message.
                    //
                    long interval = config.getOptions().getWakeInterval() * 1000;
                    // Wake interval and duration are configured in seconds and converted to
                    // milliseconds, for example 300 becomes 300000; zero or less skips the alarm,
                    // leaving timerIntent null so teardown has nothing to cancel.
                    if (interval > 0) {
                        // The duration travels to receivers as the "duration" extra, already in
                        // milliseconds.
                        long duration = config.getOptions().getWakeDuration() * 1000;
                        Intent wakeupIntent = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_WAKEUP")
                                .putExtra("duration", duration);
                        // FLAG_UPDATE_CURRENT reuses the same PendingIntent across runs and
                        // replaces its duration extra, which also lets teardown cancel it with an
                        // equal intent.
                        timerIntent = PendingIntent.getBroadcast(context,
                                                                 0, wakeupIntent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmService =
                                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // Elapsed-realtime timing is unaffected by wall-clock changes and wakes
                        // the device; the first broadcast comes one interval from now, and the
                        // system may shift later ones to batch alarms.
                        alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + interval,
                                interval, timerIntent);
                    }

                    //
                    // Instantiate all plugins.
                    //
                    plugins = new ArrayList();
                    // Plugins are collected in a local list first and published only after every
                    // configured entry has been tried.
                    for (Iterator items =
                                 config.getPlugins().iterator(); items.hasNext(); ) {
                        PluginConfigEntry entry =
                                (PluginConfigEntry)items.next();

                        String className =
                                entry.getCode();
                        String pluginName =
                                entry.getName();

                        // A leading "." is shorthand for the package prefix: ".host.Foo" becomes
                        // "com.wellelix.android.athena.host.Foo". The log line strips the
                        // prefix again.
                        if (className.startsWith(".")) {
                            // Names without the leading dot are used as given and logged in full.
                            className = "com.wellelix.android.athena" + className;
                        }
                        log(3,
                                "Loading " + (className.startsWith("com.wellelix.android.athena")
                                        ? className.substring("com.wellelix.android.athena".length())
                                        : className));

                        try {
                            // The class needs an accessible no-argument constructor and must
                            // extend AbstractHandler; a missing class, a failed cast or a throwing
                            // attach is logged at level 2 and that plugin is skipped, while the
                            // run goes on.
                            AbstractHandler plugin = (AbstractHandler)Class.forName(className).newInstance();
                            plugin.attach(pluginName, this);
                            plugins.add(plugin);
                        } catch (Exception e) {
                            log(2, e.toString());
                        }
                    }

                    //
                    // Expose the new plugin list.
                    //
                    synchronized (lock) {
                        // Published before any plugin starts, so getHandlers() and
                        // broadcastState() already see the full list while start() calls are under
                        // way.
                        this.plugins = plugins;
                    }

                    //
                    // Start all plugins.
                    //
                    for (Iterator items =
                                 plugins.iterator(); items.hasNext(); ) {
                        AbstractHandler entry =
                                (AbstractHandler)items.next();

                        // Plugins start in configuration order; an exception here ends the run as
                        // a failure, and teardown still calls stop() on every plugin in the list,
                        // including ones that never started.
                        entry.start();
                    }

                    //
                    // Start the push registration service.
                    //
                    synchronized (lock) {
                        // Push registration needs platform support plus a non-empty sender and a
                        // non-empty register URL; any one missing leaves pushService null and
                        // leaves push extras out of state broadcasts.
                        if (AppInfo.isPushSupported(context) && config.getOptions().getC2dmSenderEmail().length() > 0 && config.getOptions().getC2dmRegisterUrl().length() > 0) {
                            pushService = new C2dmRegistrar(this, config);
                        }
                    }

                    //
                    // Start the tunnel session service.
                    //
                    synchronized (lock) {
                        // The tunnel client is created only when a tunnel server host is
                        // configured.
                        if (config.getTunnel().getServerHost() != null) {
                            tunnelService = new TunnelClient(this, config);
                        }
                    }

                    //
                    // Start the synchronization listener service.
                    //
                    synchronized (lock) {
                        // A port of zero or less disables the listener.
                        if (config.getListen().getPort() > 0) {
                            syncService = new ListenServer(this, config);
                        }
                    }

                    //
                    // Indicate that we are active.
                    //
                    log(3,
                            "Started");
                    // Timing starts only after everything has started, so a failure during startup
                    // can never reset the retry counter.
                    timer = new Stopwatch();

                    //
                    // Wait to be shut down.
                    //
                    broadcastState();
                    // State is announced before blocking, so listeners see host_active true along
                    // with the plugin action codes of this run.
                    loop.awaitSignal(0L);
                } catch (Exception e) {
                    // Any exception from setup or from the wait lands here and turns into a
                    // restart; the finally block below still tears everything down.
                    log(1,
                            e.toString());
                    //
                    // Reset the retry counter if we ran for at least 5 minutes.
                    //
                    if (timer != null) {
                        // Example: a run that failed after 7 minutes resets the counter to 0, and
                        // the increment below makes it 1, so the next wait is 1 minute; a run that
                        // failed after 2 minutes keeps climbing.
                        if (timer.elapsedMillis() >= 5 * 60 * 1000) {
                            restarts = 0;
                        }
                    }
                    // Three quick failures in a row give restarts 3 and a 15-minute wait; from the
                    // fifth failure on, the counter stays at 5 and each wait is 60 minutes.
                    if (restarts < restartDelays.length) {
                        restarts++;
                    }
                } finally {
                    //
                    // Shut down the synchronization listener service.
                    //
                    if (syncService != null) {
                        // Services stop in the reverse of their start order, and each failure is
                        // ignored so the remaining teardown still runs.
                        try {
                            syncService.stop();
                        } catch (Exception ignored) {
                        }
                    }

                    //
                    // Shut down the tunnel session service.
                    //
                    if (tunnelService != null) {
                        try {
                            tunnelService.stop();
                        } catch (Exception ignored) {
                        }
                    }

                    //
                    // Shut down the push registration service.
                    //
                    if (pushService != null) {
                        try {
                            pushService.stop();
                        } catch (Exception ignored) {
                        }
                    }

                    //
                    // Shut down all plugins.
                    //
                    for (int n = plugins != null
                            ? plugins.size() - 1
                            : -1; n >= 0; n--) {
                        // Walks the list backwards so plugins stop in the reverse of their start
                        // order; plugins is null when the run failed before the list was built,
                        // which makes the loop start at -1 and do nothing.
                        AbstractHandler plugin =
                                (AbstractHandler)plugins.get(n);

                        if (plugin != null) {
                            try {
                                plugin.stop();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    //
                    // Unset alarms.
                    //
                    if (timerIntent != null) {
                        // Cancelling with the same PendingIntent removes the repeating alarm set
                        // for this run, so no wakeups arrive while the engine is down.
                        AlarmManager alarmService =
                                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        alarmService.cancel(timerIntent);
                    }

                    //
                    // Indicate that we are shut down.
                    //
                    synchronized (lock) {
                        // Clearing these under the lock is what marks the host inactive to
                        // getConfig(), getHandlers(), getUserLevel(), isAllowed() and broadcastState().
                        config = null;
                        this.plugins = null;
                        pushService = null;
                        tunnelService = null;
                        syncService = null;
                    }
                    // Sent after the fields are cleared, so this broadcast reports host_active
                    // false and an empty plugin_actions array.
                    broadcastState();
                }

                //
                // Wait before retrying in the event of failure.
                //
                if (restarts > 0) {
                    // A stop() that arrived during teardown skips the wait entirely.
                    if (!loop.isSignaled()) {
                        // Delay index is restarts minus one: the first failure waits
                        // restartDelays[0], one minute.
                        long delay = restartDelays[restarts - 1];

                        log(3,
                                "Restarting in " + AppInfo.formatDuration(delay));
                        // Waiting happens in one-second slices against a deadline, so stop() ends
                        // the wait within a second instead of after the full delay.
                        Stopwatch restartDeadline = new Stopwatch(delay);
                        while (restartDeadline.remainingMillis() > 0) {
                            // True means the latch was signaled; the outer loop condition then
                            // ends the engine.
                            if (loop.awaitSignal(1000)) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached only for exceptions thrown outside the per-run try, such as during the
            // restart wait; the engine then stops without retrying.
            log(1,
                    e.toString());
        } finally {
            log(3,
                    "Stopped");
        }
    }

    /**
     * Builds the whole state snapshot while holding lock, so host_active, the service flags and
     * the action codes all describe the same run.
     */
    final void broadcastState() {
        synchronized (lock) {
             Intent intent =
                   new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE")
                   .putExtra("host_active", plugins != null);
             // Push and tunnel extras are present only while the service exists; their absence
             // means not configured, while false means configured but not registered or not
             // connected.
             if (pushService != null) {
                    intent.putExtra("push_enabled", true)
                          .putExtra("push_active", pushService.isRegistered());
             }
             if (tunnelService != null) {
                    intent.putExtra("tunnel_enabled", true)
                          .putExtra("tunnel_active", tunnelService.isConnected());
             }
             // Concatenates the action codes of every plugin in list order, skipping null or empty
             // arrays; for example {1,2}, null and {5} give {1,2,5}.
             int[] actions =
                    new int[0];
             for (Iterator items =
                         plugins != null ? plugins.iterator() : null;
                         items != null && items.hasNext(); ) {
                    AbstractHandler plugin =
                           (AbstractHandler)items.next();

                    // A new array is allocated per contributing plugin, growing actions by that
                    // plugin's code count.
                    int[] codes = plugin.getCodes();
                    if (codes != null && codes.length > 0) {
                          int[] codeSet =
                                 new int[actions.length + codes.length];
                          System.arraycopy(actions, 0, codeSet, 0, actions.length);
                          System.arraycopy(codes, 0, codeSet, actions.length, codes.length);
                          actions = codeSet;
                    }
             }
             intent.putExtra("plugin_actions", actions);
             // Sent while still holding lock, so a concurrent teardown cannot clear the fields
             // between reading and sending.
             context.sendBroadcast(intent);
        }
    }


    /**
     * Returns 0 when stopped, for a null or empty id, for an unknown id, or on a wrong password;
     * otherwise it returns the level of the matching user entry.
     */
    @Override
    public int getUserLevel(String id,
                            String password) {
        synchronized (lock) {
            if (config == null) {
                return 0;
            } else if (id == null) {
                return 0;
            } else if (id.length() == 0) {
                return 0;
            }
            for (Iterator items =
                         config.getUsers().iterator(); items.hasNext(); ) {
                HostEntry entry =
                        (HostEntry)items.next();
                // User names match ignoring case, so "Admin" and "admin" select the same entry.
                if (!id.equalsIgnoreCase(entry.getName())) {
                    continue;
                }
                // Password checking is left to AppInfo.matchesCredential, which receives the
                // stored password and the supplied one.
                if (AppInfo.matchesCredential(entry.getPassword(), password)) {
                    return entry.getLevel();
                }
                // Only the first entry with a matching name is tried; a wrong password returns 0
                // without looking at later entries with the same name.
                return 0;
            }
            return 0;
        }
    }
    @Override
    public Context getContext() {
        return context;
    }
    /**
     * Returns an open stream that the caller must close, or null when no location has the
     * resource.
     */
    @Override
    public InputStream openResource(String target) {
        if (target == null) {
            throw new NullPointerException();
        }
        // Lookup order: the app's own directory on external storage (which other apps cannot
        // write), then internal files, then packaged assets. At each file location the encrypted
        // ".des" variant wins over the plain file. Read errors fall through to the next location.
        target = AppInfo.normalizePath("/" + target);
        // A ".des" file is read through EncryptionHelper, so callers get decrypted bytes and never
        // see the encrypted form.
        File file = new File(new File(context.getExternalFilesDir(null), "assets"), target + ".des");
        if (file.isFile()) {
            try {
                InputStream instream = new FileInputStream(file);
                return  EncryptionHelper.getInstance(context).decryptStream(instream);
            } catch (IOException e) {
                // try other locations
            }
        }
        file = new File(new File(context.getExternalFilesDir(null), "assets"), target);
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // read error -- try other locations
            }
        }
        File dir = new File(context.getFilesDir(), "assets");
        file = new File(dir, target + ".des");
        if (file.isFile()) {
            try {
                InputStream instream = new FileInputStream(file);
                return  EncryptionHelper.getInstance(context).decryptStream(instream);
            } catch (IOException e) {
                // try other locations
            }
        }
        file = new File(dir, target);
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // read error -- try other location
            }
        }

        try {
            AssetManager assets = context.getAssets();
            if (assets != null) {
                // AssetManager paths are relative, so the leading "/" added before normalizing is
                // dropped here.
                return assets.open(target.substring(1));
            }
        } catch (IOException e) {
            // read error
        }
        // Null is what sendFile() and sendTemplate() turn into a 404.
        return null;
    }
    /**
     * Decodes the SOAP call with the given decoder and answers with a frame of the same name and
     * namespace that carries the decoded arguments as its content. Failed preconditions get a
     * status page, SOAP errors get a fault with status 500, and I/O errors propagate with nothing
     * sent.
     */
    @Override
    public void service(HttpRequest request,
                        InputStream instream,
                        OutputStream outstream,
                        Decoder decoder)
        throws IOException {

        if (request == null) {
            throw new NullPointerException();
        }
        if (instream == null) {
            throw new NullPointerException();
        }
        if (outstream == null) {
            throw new NullPointerException();
        }
        if (decoder == null) {
            throw new NullPointerException();
        }

        //
        // Only support the POST method.
        //
        if (!request.getMethod().equals("POST")) {
            // Any other method gets 405 and the body is left unread.
            sendStatus(outstream, HttpURLConnection.HTTP_BAD_METHOD);
            return;
        }

        //
        // Get the body of the SOAP request.
        //
        LimitedInputStream in = null;
        try {
            int bytes;
            // A missing header makes parseInt throw NumberFormatException just like a malformed
            // one; both cases and a negative length end in 400 below.
            if ((bytes = Integer.parseInt(request.getHeader("Content-Length"))) >= 0)  {
                in = new LimitedInputStream(instream, bytes);
            }
        } catch (NumberFormatException ignored) {
        }
        // Reading is capped at the declared length, so the parser cannot consume bytes beyond this
        // request's body.
        if (in == null) {
            sendStatus(outstream, HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        //
        // If a SOAP exception occurs, return a response containing a
        // SOAP fault frame, and use the 500 "Internal Server Error"
        // response code. Otherwise, return the methodResponse frame,
        // and use the 200 "OK" response code.
        //
        int status;
        ChunkedOutputStream content = null;
        String encoding = null;
        try {
            status = HttpURLConnection.HTTP_OK;

            //
            // Create the new message.
            //
            SoapRequest message =
                    new SoapRequest();
            // Parse failures are expected to arrive as SoapException, which the catch below turns
            // into a fault response.
            message.readFrom(in);

            //
            // Get the SOAPAction header and verify that the method
            // name matches the action.
            //
            String action = AppInfo.unquote(request.getHeader("SOAPAction"));
            // The unquoted SOAPAction must equal "<namespace>/<method name>" of the parsed message
            // exactly, including case.
            if (action == null || !action.equals(
                    message.getNamespace() + "/" + message.getName())) {
                // Thrown inside the try, so a mismatched action is reported to the client as a
                // fault rather than as a bare status.
                throw new SoapException("Invalid SOAPAction");
            }

            //
            // Get the method arguments.
            //
            NamedList arguments = new NamedList();
            // Whatever the decoder returns becomes the single argument of the response.
            arguments.add(decoder.read(message));
            // void.class marks a call with no result, and removing it leaves the response content
            // empty.
            if (arguments.valueAt(0) == void.class) {
                arguments.removeAt(0);
            }

            //
            // Create a response frame.
            //
            SoapResponse frame = new SoapResponse();
            // The response echoes the request's name and namespace, which keeps it paired with the
            // action that was checked above.
            frame.setName(message.getName());
            frame.setNamespace(message.getNamespace());
            frame.setContent(arguments);

            //
            // Serialize the response frame.
            //
            content = new ChunkedOutputStream();
            // Compression is used only when Accept-Encoding lists gzip; otherwise the frame is
            // written uncompressed.
            if (AppInfo.containsToken(request.getHeader("Accept-Encoding"), "gzip")) {
                OutputStream out =
                        new GZIPOutputStream(content);
                frame.writeTo(out);
                // Closing the gzip stream writes its trailer into content before the size is taken
                // for Content-Length.
                out.close();
                encoding = "gzip";
            } else {
                frame.writeTo(content);
            }
        } catch (SoapException e) {
            // Only SoapException is caught; the fault is tagged env:Client and carries the
            // exception text as its fault string.
            status =
                    HttpURLConnection.HTTP_INTERNAL_ERROR;
            // The fault body is written uncompressed, so any gzip choice made before the failure
            // is dropped along with its header.
            encoding = null;
            try {
                SoapFault fault =
                       new SoapFault();

                fault.setFaultCode("env:Client");
                fault.setFaultString(e.toString());

                SoapResponse frame =
                       new SoapResponse();

                frame.setFault(fault);
                ChunkedOutputStream faultContent = new ChunkedOutputStream();
                frame.writeTo(faultContent);
                content = faultContent;
            } catch (SoapException ignored) {
                // If even the fault cannot be serialized, the response goes out as headers only,
                // without Content-Type or Content-Length.
                content = null;
            }
        }

        //
        // Create the response.
        //
        Date now =
                new Date();
        // Expires one day (86,400,000 ms) in the past, so clients treat every SOAP response as
        // already stale.
        Date expires =
                new Date(now.getTime() - (24 * 60 * 60 * 1000));

        HttpResponse response =
                new HttpResponse();
        response.setStatusCode(status);
        response.setMessage(HttpResponse.reasonPhrase(status));
        response.setProtocol("HTTP/1.0");
        response.addHeader("Date", AppInfo.formatHttpDate(now));
        response.addHeader("Expires", AppInfo.formatHttpDate(expires));

        //
        // If we have content to send, add headers.
        //
        if (content != null) {
            response.addHeader("Content-Type", "text/xml; charset=utf-8");
            // The body is fully buffered before the headers are written, which is what makes an
            // exact Content-Length possible.
            response.addHeader("Content-Length", Integer.toString(content.getSize()));
        }
        if (encoding != null) {
            response.addHeader("Content-Encoding", encoding);
        }

        //
        // Skip any pending data and send the response and content.
        //
        in.skip(in.available());
        // Headers go out first, then the buffered body when there is one.
        response.write(outstream);
        if (content != null) {
            content.writeTo(outstream);
        }
    }
    /**
     * Sends a minimal HTML page whose title and heading both read "HTTP/1.0 <code> <phrase>", and
     * always flushes the stream, even when writing fails.
     */
    @Override
    public void sendStatus(OutputStream outstream,
                           int status)
        throws IOException {
        try {
            if (outstream == null) {
                throw new NullPointerException();
            }
            // Negative codes are refused; any other value is sent, even without a known phrase.
            if (status < 0) {
                throw new IllegalArgumentException();
            }
            String message = HttpResponse.reasonPhrase(status);
            // A code with no known reason phrase uses the number itself, so 599 becomes "HTTP/1.0
            // 599 599".
            if (message.length() == 0) {
                message = Integer.toString(status);
            }

            //
            // Format the content.
            //
            ChunkedOutputStream content =
                    new ChunkedOutputStream();
            OutputStreamWriter out =
                    new OutputStreamWriter(content, "US-ASCII");

            out.write("<HTML>");
            out.write("<HEAD>");
            out.write("<TITLE>");
            out.write("HTTP/1.0");
            out.write(" ");
            out.write(Integer.toString(status));
            out.write(" ");
            out.write(message);
            out.write("</TITLE>");
            out.write("</HEAD>");
            out.write("<BODY>");
            out.write("<H1>");
            out.write("HTTP/1.0");
            out.write(" ");
            out.write(Integer.toString(status));
            out.write(" ");
            out.write(message);
            out.write("</H1>");
            out.write("</BODY>");
            out.write("</HTML>");
            out.flush();

            //
            // Create the response.
            //
            HttpResponse response =
                    new HttpResponse();
            response.setStatusCode(status);
            response.setMessage(message);
            response.setProtocol("HTTP/1.0");
            response.addHeader("Date", AppInfo.formatHttpDate(new Date()));
            response.addHeader("Content-Type", "text/html");
            response.addHeader("Content-Length", Integer.toString(content.getSize()));

            // A 401 carries a Basic challenge whose realm is the application name.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                response.addHeader("WWW-Authenticate", "Basic realm=\"" + getAppName() + "\"");
            }
            //
            // Send the response.
            //
            response.write(outstream);
            content.writeTo(outstream);
        } finally {
            // Flush failures are ignored so they cannot hide the exception that ended the try
            // block.
            if (outstream != null) {
                try {
                    outstream.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Serves a resource from the "/web" tree with a MIME type from the configured resource table,
     * answering 404 when the type is unknown, the engine is stopped or the resource is missing.
     */
    @Override
    public void sendFile(OutputStream outstream,
                            String target)
        throws IOException {
        InputStream instream =
                null;

        try {
            if (outstream == null) {
                throw new NullPointerException();
            }
            if (target == null) {
                throw new NullPointerException();
            }
            // Normalized once here, so the MIME lookup and the resource lookup both work on the
            // same path.
            target = AppInfo.normalizePath("/" + target);

            //
            // Get the MIME type of the resource.
            //
            String mimeType = getMimeType(target);

            //
            // Try to open the file as a resource.
            //
            if (mimeType != null && mimeType.length() > 0) {
                // A path with no configured MIME type is never opened at all.
                instream = openResource("/web" + target);
            }
            if (instream == null) {
                sendStatus(outstream, HttpURLConnection.HTTP_NOT_FOUND);

                return;
            }
            int bytes = 0;
            // Decrypted streams have no known length, so the whole stream is read once to count
            // plaintext bytes, then closed and opened again so the send starts from byte zero.
            if (instream instanceof CipherInputStream) {
                byte[] buffer =
                        new byte[8192];

                for (int read; (read = instream.read(buffer)) > 0; bytes +=
                        read) {
                }
                instream.close();
                instream = openResource("/web" + target);
            } else {
                // For plain files and assets, available() is taken as the size used for
                // Content-Length.
                bytes = instream.available();
            }
            if (bytes < 0) {
                sendStatus(outstream, HttpURLConnection.HTTP_NOT_FOUND);
                return;
            }

            //
            // Create the response.
            //
            Date now =
                    new Date();
            // Unlike SOAP and template responses, static files expire one day in the future, so
            // clients may cache them.
            Date expires =
                    new Date(now.getTime() + (24 * 60 * 60 * 1000));

            HttpResponse response =
                    new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_OK);
            response.setMessage(HttpResponse.reasonPhrase(HttpURLConnection.HTTP_OK));
            response.setProtocol("HTTP/1.0");
            response.addHeader("Date", AppInfo.formatHttpDate(now));
            response.addHeader("Expires", AppInfo.formatHttpDate(expires));
            response.addHeader("Content-Type", mimeType);
            response.addHeader("Content-Length", Integer.toString(bytes));

            //
            // Send the response.
            //
            response.write(outstream);

            //
            // Send the contents of the file.
            //
            byte[] buffer =
                    new byte[8192];

            // Copied in 8 KB blocks straight from the resource, without buffering the whole file.
            for (int read; (read = instream.read(buffer)) > 0; ) {
                outstream.write(buffer, 0, read);
            }
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException ignored) {
                }
            }
            if (outstream != null) {
                try {
                    outstream.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Renders a "/web" template as UTF-8 with the given arguments as its variables, optionally
     * gzip-compressed, and always answers 200 once the template is found.
     */
    @Override
    public void sendTemplate(OutputStream outstream,
                          String target,
                          NamedList arguments,
                          String encoding)
        throws IOException {
        InputStream instream =
                null;

        try {
            if (outstream == null) {
                throw new NullPointerException();
            }
            if (target == null) {
                throw new NullPointerException();
            }
            if (arguments == null) {
                throw new NullPointerException();
            }
            // Null means no compression; "gzip" is the only other accepted value, and anything
            // else throws before any output is written.
            if (encoding != null) {
                if (!encoding.equals("gzip")) {
                    throw new IllegalArgumentException();
                }
            }
            target = AppInfo.normalizePath("/" + target);

            //
            // Get the MIME type of the resource.
            //
            String mimeType = getMimeType(target);

            //
            // Try to open the file as a resource.
            //
            if (mimeType != null && mimeType.length() > 0) {
                instream = openResource("/web" + target);
            }
            if (instream == null) {
                sendStatus(outstream, HttpURLConnection.HTTP_NOT_FOUND);

                return;
            }

            //
            // Format the content.
            //
            ChunkedOutputStream content =
                    new ChunkedOutputStream();
            TemplateRenderer renderer = null;

            try {
                char[] buffer =
                        new char[4096];
                StringBuilder source =
                        new StringBuilder();
                InputStreamReader in =
                        new InputStreamReader(instream, "UTF-8");

                // The whole template is read into memory first, because the tokenizer works on a
                // complete string.
                for (int read; (read = in.read(buffer)) >= 0; source.append(buffer, 0, read)) {
                }
                String text = source.toString();

                renderer = new TemplateRenderer();
                renderer.setVariables(arguments);
                renderer.getTokenizer().setSource(text);
                OutputStream out =
                        content;

                // Compression wraps content, so Content-Length below is the compressed size.
                if (encoding != null) {
                    out = new GZIPOutputStream(out);
                }
                renderer.render(new OutputStreamWriter(out, "UTF-8"));
                // Only the gzip wrapper is closed, which writes its trailer; content stays open
                // for writeTo below.
                if (out != content) {
                    out.close();
                }
            } catch (Exception ex) {
                // Any read or render failure discards partial output and builds an error page in
                // its place, still sent with status 200 and the template's MIME type.
                content = new ChunkedOutputStream();

                OutputStreamWriter out =
                        new OutputStreamWriter(content, "UTF-8");

                out.write("<HTML>");
                out.write("<HEAD>");
                out.write("<TITLE>");
                // The class name is written as is, but the message below is HTML-escaped because
                // it may contain markup characters.
                out.write(ex.getClass().getName());
                out.write("</TITLE>");
                out.write("</HEAD>");
                out.write("<BODY>");
                out.write("<PRE>");
                out.write("\r\n");
                out.write(ex.getClass().getName());
                if (ex.getMessage() != null) {
                    out.write("\r\n");
                    out.write(AppInfo.escapeHtml(ex.getMessage()));
                }
                // The renderer exists only when the failure came from rendering, so the line and
                // column are shown then and not for a read error.
                if (renderer != null) {
                    out.write("\r\n");
                    out.write("Line: ");
                    out.write(Integer.toString(renderer.getTokenizer().getLine()));
                    out.write("\r\n");
                    out.write("Column: ");
                    out.write(Integer.toString(renderer.getTokenizer().getColumn()));
                }
                out.write("\r\n");
                out.write("</PRE>");
                out.write("</BODY>");
                out.write("</HTML>");
                out.flush();
                // The error page is uncompressed, so clearing encoding keeps the Content-Encoding
                // header off it.
                encoding = null;
            }

            //
            // Create the response.
            //
            Date now =
                    new Date();
            // Expires one day in the past, so clients treat rendered output as stale.
            Date expires =
                    new Date(now.getTime() - (24 * 60 * 60 * 1000));

            HttpResponse response =
                    new HttpResponse();
            response.setStatusCode(HttpURLConnection.HTTP_OK);
            response.setMessage(HttpResponse.reasonPhrase(HttpURLConnection.HTTP_OK));
            response.setProtocol("HTTP/1.0");
            response.addHeader("Date", AppInfo.formatHttpDate(now));
            response.addHeader("Expires", AppInfo.formatHttpDate(expires));
            response.addHeader("Content-Type", mimeType);
            response.addHeader("Content-Length", Integer.toString(content.getSize()));

            if (encoding != null) {
                response.addHeader("Content-Encoding", encoding);
            }
            //
            // Send the response.
            //
            response.write(outstream);
            content.writeTo(outstream);
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException ignored) {
                }
            }
            if (outstream != null) {
                try {
                    outstream.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Calls stop() first, so at most one engine thread exists; synchronizing on the instance
     * serializes this method with stop().
     */
    public synchronized void start(boolean hard) {
        //
        // Make sure that we are stopped.
        //
        stop();

        // Records the start type and a timestamp in HostDatabase before the engine thread starts.
        synchronized (lock) {
            //
            // Indicate whether the service was started hard or soft.
            //
            String date =
                    AppInfo.formatTimestamp(new Date());

            HostDatabase database =
                  HostDatabase.getInstance(context);

            if (hard) {
                database.setProperty( "start_hard", date);
                database.setProperty( "start_type", "hard");
            } else {
                database.setProperty( "start_soft", date);
                database.setProperty( "start_type", "soft");
            }
            // A fresh, unsignaled latch is needed on each start because stop() signals the old one
            // and clears it.
            loop = new BooleanLatch();

            //
            // Start the thread that will run the engine.
            //
            thread = new EngineThread(this, "Engine");
            // Started inside lock; the thread blocks on its first use of lock until this block
            // exits.
            thread.start();
        }
        // Runs after the engine thread is launched, outside lock.
        CleanupManager.getInstance(this);
    }


    /**
     * The first level entry whose pattern matches the path decides; the caller's level must be at
     * least that entry's value, so entry order matters.
     */
    @Override
    public boolean isAllowed(String path, int level) {
        synchronized (lock) {
            //
            // Allow access when no path or no configuration is given.
            //
            if (path == null) {
                // With no path or no configuration, every request is let through.
                return true;
            } else if (config == null) {
                return true;
            }
            for (Iterator items =
                         config.getLevels().iterator(); items.hasNext(); ) {
                LevelEntry entry =
                        (LevelEntry)items.next();

                // Example: if the first matching entry has value 3, a caller at level 2 is refused
                // and one at level 3 is admitted; later matching entries are never consulted.
                if (WildcardMatcher.matches(path, entry.getToken())) {
                    return level >= entry.getValue();
                }
            }
            // A path that matches no entry is allowed.
            return true;
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
    /**
     * Delegates to the same shared connection factory that a hard start refreshes.
     */
    @Override
    public URLConnection openConnection(String location)
        throws IOException {
        return HttpConnectionFactory.getInstance(context).openConnection(location);
    }
    /**
     * Null while the engine is stopped or between runs; callers get the live configuration object.
     */
    @Override
    public KeyValueStore getConfig() {
        synchronized (lock) {
            return config;
        }
    }

    /**
     * Gives the type of the first resource entry whose pattern matches the path, or null when none
     * matches; a null or empty type makes sendFile() and sendTemplate() answer 404.
     */
    public String getMimeType(String target) {
        if (target == null) {
            throw new NullPointerException();
        }
        synchronized (lock) {
            if (config == null) {
                // Stopped: no MIME type, which makes sendFile and sendTemplate answer 404.
                return null;
            }
            for (Iterator items =
                         config.getResources().iterator(); items.hasNext(); ) {
                ResourceEntry entry =
                        (ResourceEntry)items.next();

                if (WildcardMatcher.matches(target, entry.getName())) {
                    return entry.getType();
                }
            }
            // Unlisted paths get no type, so they cannot be served.
            return null;
        }
    }

    /**
     * Returns a new array, so a caller iterating it is unaffected when a later run replaces or
     * clears the list; the array is empty while stopped.
     */
    @Override
    public AbstractHandler[] getHandlers() {
        synchronized (lock) {
            return plugins == null
                       ? new AbstractHandler[0]
                    : (AbstractHandler[])plugins.toArray(new AbstractHandler[plugins.size()]);
        }
    }

    /**
     * Does nothing harmful if the engine was never started; otherwise it waits until the engine
     * thread finishes its teardown. Calling it from the engine thread would make the thread join
     * itself and wait forever.
     */
    public synchronized void stop() {
        //
        // Indicate that the main loop should stop.
        //
        if (loop != null) {
            loop.setSignaled(true);
        }

        //
        // Wait for the thread to finish.
        //
        if (thread != null) {
            // Interruptions are ignored and join() is retried until the thread is really dead, so
            // the caller never returns while teardown is still running.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (Exception ignored) {
                }
            }
        }

        // Clearing happens under lock after the join, so the next start() gets a new latch and a
        // new thread.
        synchronized (lock) {
            loop = null;
            thread = null;
        }
    }
    /**
     * Read from AppInfo on each call, including for every log line and the 401 realm.
     */
    public String getAppName() {
        return AppInfo.getAppName(context);
    }
    public String getAppVersion() {
        return AppInfo.getAppVersion(context);
    }

    /**
     * Restart waits in milliseconds: 1, 5, 15, 30 and 60 minutes, for example 15 * 60 * 1000 =
     * 900000; the last value repeats for every further failure.
     */
    private static final int[]
            restartDelays = {1 * 60 * 1000, 5 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000};
    /**
     * Created lazily by getInstance() and never reset.
     */
    private static HostEngine instance =
            null;
    /**
     * Guards config, plugins and the three services. It must be a different object from the
     * instance monitor: stop() holds that monitor while joining, and the engine thread needs this
     * lock during teardown, so sharing one object would block both threads for good.
     */
    final Object lock = new Object();
    /**
     * Always the application context, set once in the constructor.
     */
    Context context = null;
    private Logger logger = null;
    /**
     * One latch per start(), signaled by stop(); null when the engine has not been started or has
     * been stopped.
     */
    private BooleanLatch loop = null;
    /**
     * Null when no engine has been started or after stop(); stop() joins it while alive.
     */
    Thread thread = null;
    private HostConfig config = null;
    /**
     * AbstractHandler instances of the current run; null means no run is active, which
     * broadcastState() reports as host_active false.
     */
    List plugins = null;
    /**
     * Each service is non-null only while its run is active and it was configured; the finally
     * block in runLoop() stops and clears them.
     */
    private C2dmRegistrar pushService =
            null;
    private TunnelClient tunnelService =
            null;
    private ListenServer syncService = null;
}
