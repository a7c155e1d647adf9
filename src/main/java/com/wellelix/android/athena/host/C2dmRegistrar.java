/*
 * All work funnels through the shared IntentQueue singleton. The constructor queues the first
 * REGISTER_RETRY, and push replies and retry alarms arrive as broadcasts that are queued as well.
 * One worker thread is the only consumer, so registrationId and both back-off delays are only
 * touched on that thread. Only registered and announcing are read from other threads, by
 * isRegistered and stop, which is why those two are volatile. Any change of registered is reported
 * through engine.broadcastState.
 */
package com.wellelix.android.athena.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Registers the device with the C2DM push service and hands the pushed commands to the plugins.
 * <p>
 * Registration is a REGISTER start of package com.google.android.gsf with the extras "app" (a
 * PendingIntent that names this package) and "sender" (host_option_c2dm_sender_email). The push
 * service answers with a REGISTRATION broadcast holding "registration_id", "error" or
 * "unregistered". The id is announced to host_option_c2dm_register_url as an HTTP POST of the
 * form fields "id" (the registration id) and "device" (the device id); only 200 counts. A failed
 * registration or announcement is retried by an alarm broadcasting REGISTER_RETRY or
 * ANNOUNCE_RETRY, which RetryReceiver puts into IntentQueue. The delay starts at 30 s and doubles
 * up to one hour.
 * <p>
 * A pushed message is a RECEIVE broadcast whose "command" extra (e.g. "policy/lock") is offered to
 * each plugin's accepts(String) until one takes it.
 * <p>
 * The broadcast receivers only queue intents. The worker thread takes them from IntentQueue and
 * acts on them, so the announcement never runs on the main thread.
 */
class C2dmRegistrar extends BroadcastReceiver implements Runnable {

    /**
     * Registers the receivers and starts the worker, whose first job is the registration. Only
     * the push service, which holds com.google.android.c2dm.permission.SEND, can deliver the
     * REGISTRATION and RECEIVE broadcasts.
     */
    public C2dmRegistrar(HostEngine engine, HostConfig config) {
        this.engine = engine;
        this.context = engine.context;
        // Sender and register URL are read once here, so a change of options only applies to a new
        // registrar.
        sender = config.getOptions().getC2dmSenderEmail();
        registerUrl = config.getOptions().getC2dmRegisterUrl();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        // Only broadcasts carrying this package's name as a category match the filter.
        filter.addCategory(context.getPackageName());
        context.registerReceiver(this, filter, "com.google.android.c2dm.permission.SEND", null);
        retryReceiver = new RetryReceiver(this);

        // Queued before the worker starts, so its first take returns this intent and registration
        // begins at once, without waiting for an alarm.
        IntentQueue.getInstance().enqueue(new Intent(REGISTER_RETRY));
        worker = new Thread(this, "C2dmRegistrar");
        worker.start();
    }

    /**
     * True once the current registration id has been announced.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Unregisters the receivers, ends the worker and cancels the retry alarms. The registration
     * with the push service is kept, so a restart gets the same id.
     */
    public void stop() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example on a second stop; swallowing it lets the rest of the
            // teardown run.
            context.unregisterReceiver(this);
        } catch (Exception ignored) {
        }
        retryReceiver.unregister();
        // In run, only take can throw InterruptedException, so the loop ends when the interrupt
        // reaches take.
        worker.interrupt();
        // An announcement in progress ends at once instead of after its timeouts.
        HttpURLConnection connection = announcing;
        if (connection != null) {
            connection.disconnect();
        }
        // The join is retried after an interrupt of this thread, so stop only goes on once the
        // worker has ended. Otherwise the worker could set a retry alarm after the cancels below.
        while (worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException ignored) {
            }
        }
        AlarmManager alarmService =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // retryIntent builds an equal PendingIntent each time, and equality is what
        // AlarmManager.cancel matches on.
        alarmService.cancel(retryIntent(REGISTER_RETRY));
        alarmService.cancel(retryIntent(ANNOUNCE_RETRY));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // As in RetryReceiver: queue the intent for the worker and keep the device awake for it.
        IntentQueue.getInstance().enqueue(intent);
        // The wake lock lasts at most 10 s and covers the gap until the worker takes the intent;
        // onReceive itself returns at once.
        WakeLockHolder.acquireWithTimeout(context, PowerManager.PARTIAL_WAKE_LOCK, "C2DM", 10000L);
    }

    /**
     * The worker: acts on the queued intents until stop interrupts it.
     */
    public void run() {
        try {
            for ( ; ; ) {
                Intent intent = IntentQueue.getInstance().take();
                String action = intent.getAction();
                // Each intent is handled in its own try, so a failure is logged at level 2 and the
                // loop goes on with the next one. Unknown actions fall through and are ignored.
                try {
                    if (REGISTER_RETRY.equals(action)) {
                        register();
                    } else if (ANNOUNCE_RETRY.equals(action)) {
                        announce();
                    } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                        handleRegistration(intent);
                    } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                        handleMessage(intent.getStringExtra("command"));
                    }
                } catch (Exception e) {
                    log(2, e.toString());
                }
            }
        } catch (InterruptedException e) {
        }
    }

    private void register() {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER")
                .setPackage("com.google.android.gsf")
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0))
                .putExtra("sender", sender);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            log(2, "Push registration failed: " + e);
            // retry returns the next delay, so the first failure waits 30 s, the second 60 s, then
            // 120 s and so on.
            registerDelay = retry(REGISTER_RETRY, registerDelay);
        }
    }

    private void handleRegistration(Intent intent) {
        String id = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        // The error is checked first, so a reply with both an error and an id counts as failed.
        if (error != null) {
            log(2, "Push registration failed: " + error);
            registerDelay = retry(REGISTER_RETRY, registerDelay);
        } else if (intent.getStringExtra("unregistered") != null) {
            // With the id cleared, a pending ANNOUNCE_RETRY alarm later does nothing in announce.
            registrationId = null;
            setRegistered(false);
        } else if (id != null) {
            // A new id resets the register back-off and is announced at once, on this same worker
            // thread.
            registerDelay = FIRST_DELAY;
            registrationId = id;
            announce();
        }
    }

    /**
     * POSTs "id=<registration id>&device=<device id>" to the register URL.
     */
    private void announce() {
        // Without an id, either none received yet or unregistered, the retry is dropped and no new
        // alarm is set.
        if (registrationId == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection)engine.openConnection(registerUrl);
            // The connection is published before any I/O, so stop can disconnect it mid-request.
            announcing = connection;
            try {
                // Example: id abc and device 123 give the body id=abc&device=123, with each value
                // URL-encoded.
                byte[] body = ("id=" + AppInfo.urlEncode(registrationId)
                        + "&device=" + AppInfo.urlEncode(AppInfo.getDeviceId(context))).getBytes("UTF-8");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                int code = connection.getResponseCode();
                // Any status but 200, other 2xx codes included, becomes an IOException and takes
                // the retry path below.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(code + " " + connection.getResponseMessage());
                }
            } finally {
                // Cleared inside the finally, so stop never sees a finished connection.
                announcing = null;
                connection.disconnect();
            }
        } catch (IOException e) {
            log(2, "Push announcement failed: " + e);
            setRegistered(false);
            announceDelay = retry(ANNOUNCE_RETRY, announceDelay);
            return;
        }
        log(3, "Registered for push");
        // Success resets the announce back-off, so a later failure starts again at 30 s.
        announceDelay = FIRST_DELAY;
        setRegistered(true);
    }

    /**
     * Offers the command to each plugin in turn until one accepts it.
     */
    private void handleMessage(String command) {
        // A RECEIVE broadcast without a command extra is dropped without a log line.
        if (command == null) {
            return;
        }
        AbstractHandler[] handlers = engine.getHandlers();
        // Handlers are asked in the array's order, and those after the first that accepts are not
        // asked.
        for (AbstractHandler handler : handlers) {
            if (handler.accepts(command)) {
                return;
            }
        }
        log(2, "Push command not accepted: " + command);
    }

    private void setRegistered(boolean value) {
        // Only a real change calls broadcastState, so repeated failures or successes don't
        // broadcast again.
        if (registered != value) {
            registered = value;
            engine.broadcastState();
        }
    }

    /**
     * Sets the alarm that broadcasts action after delay ms, and returns the next delay.
     */
    private long retry(String action, long delay) {
        log(3, "Push retry in " + AppInfo.formatDuration(delay));
        AlarmManager alarmService =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, sleep included, and wakes the device
        // when due. Setting the same action again replaces its pending alarm, because the
        // PendingIntent is equal.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, retryIntent(action));
        // Example: delays run 30, 60, 120, 240, 480, 960 and 1920 s; the next doubling, 3840 s, is
        // capped to MAX_DELAY, 3600 s.
        return Math.min(delay * 2, MAX_DELAY);
    }

    private PendingIntent retryIntent(String action) {
        // Both actions use request code 0 and flags 0, but their intents differ in action, so they
        // are separate PendingIntents with separate alarms. setPackage keeps the broadcast inside
        // this app.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()), 0);
    }

    private void log(int level, String text) {
        engine.getLogger().log(level, "C2DM", text);
    }

    private static final String REGISTER_RETRY = "com.wellelix.android.athena.c2dm.REGISTER_RETRY";
    private static final String ANNOUNCE_RETRY = "com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY";
    private static final long FIRST_DELAY = 30 * 1000L;
    private static final long MAX_DELAY = 60 * 60 * 1000L;
    private final HostEngine engine;
    final Context context;
    private final String sender;
    private final String registerUrl;
    private final RetryReceiver retryReceiver;
    private final Thread worker;
    private String registrationId = null;
    /**
     * Volatile because isRegistered is called from other threads while only the worker writes the
     * field.
     */
    private volatile boolean registered = false;
    private long registerDelay = FIRST_DELAY;
    private long announceDelay = FIRST_DELAY;

    // The announcement's connection while one is in progress, for stop.
    private volatile HttpURLConnection announcing = null;
}
