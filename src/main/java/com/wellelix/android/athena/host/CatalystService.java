/*
 * Turns a request from another app into an enrollment. onHandleIntent parses and checks the
 * request, and enroll builds a PluginSet of hidden form entries, starts EnrollManager, and blocks
 * the IntentService worker until RegistrationCallback signals the latch. A refused request never
 * starts EnrollManager; it calls the callback's onEnrolled directly with a message.
 */
package com.wellelix.android.athena.host;

import android.app.IntentService;
import android.content.Intent;

import com.wellelix.android.athena.assertion.AssertionHelper;
import com.wellelix.android.athena.assertion.Pkcs7Helper;
import com.wellelix.android.athena.core.BooleanLatch;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Enrollment asked for by another app. The start intent carries the request as JSON text in the
 * extra "request" and the asking app's package in the extra "agent". The request is served only
 * when this app's entitlement assertion verifies for this package and allows that agent; otherwise
 * it is refused like a failed enrollment. The outcome goes out through RegistrationCallback (the
 * registered or unregistered broadcast) and onRegistrationResult. Requests are served one at a
 * time on the service's worker thread, which stops the service once none is left.
 */
public class CatalystService extends IntentService {

    public CatalystService() {
        super("CatalystService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JSONObject json = Pkcs7Helper.parseJson(intent.getStringExtra("request"), null);
        // A null json picks the "Invalid request" message; any other refusal is reported as "Not
        // entitled".
        String error = json == null ? "Invalid request" : "Not entitled";
        try {
            // Because the JSON check comes first, the assertion is not loaded or verified for an
            // invalid request.
            if (json != null && AssertionHelper.verifyAssertion(this, intent.getStringExtra("agent"), getPackageName(), AssertionHelper.loadAssertion(this))) {
                enroll(json);
                return;
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the handling without the refusal callback, and the
            // running enrollment is not cancelled.
            return;
        }
        PluginSet refused = new PluginSet();
        refused.setMessage(error);
        // The fresh latch only satisfies the constructor, since nothing waits on it here. The
        // manager argument is null because no run exists.
        new RegistrationCallback(this, new BooleanLatch(), true, json).onEnrolled(null, refused);
    }

    /**
     * Runs one enrollment and waits for its outcome. "server" is the address (host[:port]),
     * "force_ssl" (default true) and "naive_ssl" (default false) pick the scheme as the enroll screen
     * does, and the names and values of the object "values" are posted as the form; the Base64
     * "customer_name" is stored on success.
     */
    void enroll(JSONObject json) throws InterruptedException {
        PluginSet request = new PluginSet();
        // optString gives an empty string when "server" is missing.
        request.setServer(json.optString("server"));
        request.setForceSsl(json.optBoolean("force_ssl", true));
        request.setNaiveSsl(json.optBoolean("naive_ssl", false));
        JSONObject values = json.optJSONObject("values");
        // Each value becomes a hidden entry and is posted as given. optString turns non-string
        // values into text, so {"user":"a","pin":1} posts user=a and pin=1.
        if (values != null) {
            for (Iterator<String> names = values.keys(); names.hasNext();) {
                String name = names.next();
                PluginEntry entry = new PluginEntry();
                entry.setType("hidden");
                entry.setName(name);
                entry.setValue(values.optString(name));
                request.getEntries().add(entry);
            }
        }
        BooleanLatch latch = new BooleanLatch();
        EnrollManager.create(this, request, new RegistrationCallback(this, latch, true, json));
        // Loops until awaitSignal reports the signal. Its InterruptedException leaves enroll and
        // ends this request's handling.
        while (!latch.awaitSignal(0)) {
        }
    }

    /**
     * Writes the outcome to the app's log.
     *
     * @param code 1, the enrollment has ended
     * @param error null when the device is enrolled, otherwise the message
     */
    void onRegistrationResult(int code, String error) {
        // Level 3 is logged for success and 2 for failure; the code argument plays no part in the
        // line.
        HostLogger.getInstance(this).write(error == null ? 3 : 2, "CatalystService", error == null ? "Enrolled" : "Enrollment failed: " + error);
    }
}
