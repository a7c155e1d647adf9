/*
 * Stand-in for the C2DM push service (package com.google.android.gsf) together with the register
 * URL the agent announces its registration id to.
 *
 * - As a Service it takes the agent's REGISTER start (action com.google.android.c2dm.intent.REGISTER,
 *   extras "app" = a PendingIntent of the registering package, "sender") and answers, as Android's
 *   push service does, with a com.google.android.c2dm.intent.REGISTRATION broadcast to that package
 *   holding "registration_id" (one id per package), or "error" = SERVICE_NOT_AVAILABLE while
 *   setAvailable(false).
 * - startServer() runs a small loopback HTTP server; its URL is the host_option_c2dm_register_url.
 *   It records each POSTed form "id=<registration id>&device=<device id>" whose id it issued (200),
 *   and answers 400 to anything else.
 * - push(context, id, command) sends a com.google.android.c2dm.intent.RECEIVE broadcast with extra
 *   "command" to the package registered under that id.
 * Broadcasts go out with the receiver permission <package>.permission.C2D_MESSAGE, as C2DM's did.
 */
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PushService extends Service {

    /** Registration ids by package. */
    private static final Map<String, String> registrations = new LinkedHashMap<>();
    /** Announced registration ids, each with the device id announced with it. */
    private static final Map<String, String> announced = new LinkedHashMap<>();
    private static volatile boolean available = true;
    private static HttpServer server;

    /** Forgets earlier ids, starts the loopback register server on a free port, returns its URL. */
    public static synchronized String startServer() throws IOException {
        registrations.clear();
        announced.clear();
        available = true;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", PushService::announce);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/register";
    }

    public static synchronized void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** While false, REGISTER is answered with error SERVICE_NOT_AVAILABLE. */
    public static void setAvailable(boolean value) {
        available = value;
    }

    /** The announced registration ids, each with its device id, in order of announcement. */
    public static synchronized Map<String, String> getAnnounced() {
        return new LinkedHashMap<>(announced);
    }

    /** Sends command to the package registered under id; false when no package has that id. */
    public static boolean push(Context context, String id, String command) {
        String pkg = null;
        synchronized (PushService.class) {
            for (Map.Entry<String, String> entry : registrations.entrySet()) {
                if (entry.getValue().equals(id)) pkg = entry.getKey();
            }
        }
        if (pkg == null) return false;
        send(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("command", command), pkg);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only REGISTER is handled, and its "sender" extra is never read, so a package keeps one
        // id whatever the sender; an UNREGISTER start, which C2DM answered with a REGISTRATION
        // broadcast carrying "unregistered", is ignored here.
        if (intent != null && "com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
            PendingIntent app = intent.getParcelableExtra("app");
            String pkg = app.getCreatorPackage();
            Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            if (!available) {
                // This is the only error given; C2DM could also answer with others, such as
                // ACCOUNT_MISSING or INVALID_SENDER.
                answer.putExtra("error", "SERVICE_NOT_AVAILABLE");
            } else {
                synchronized (PushService.class) {
                    String id = registrations.get(pkg);
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        registrations.put(pkg, id);
                    }
                    answer.putExtra("registration_id", id);
                }
            }
            send(this, answer, pkg);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void send(Context context, Intent intent, String pkg) {
        intent.setPackage(pkg).addCategory(pkg);
        context.sendBroadcast(intent, pkg + ".permission.C2D_MESSAGE");
    }

    /** Handles one POST to the register URL. */
    private static void announce(HttpExchange exchange) throws IOException {
        String id = null;
        String device = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq < 0) continue;
            String name = URLDecoder.decode(field.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
            if (name.equals("id")) id = value;
            else if (name.equals("device")) device = value;
        }
        int code = 400;
        synchronized (PushService.class) {
            if (exchange.getRequestMethod().equals("POST") && id != null && device != null
                    && registrations.containsValue(id)) {
                announced.put(id, device);
                code = 200;
            }
        }
        System.out.println("push: announce " + body + " -> " + code);
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
