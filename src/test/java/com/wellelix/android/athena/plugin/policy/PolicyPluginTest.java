/*
 * Drives a running engine with the policy plugin over HTTP on a free port, sending SOAP calls to
 * /policy/soap/ and page requests to /policy/, and checks the effects through Robolectric's
 * shadows of DevicePolicyManager, KeyguardManager and NotificationManager. Every test goes through
 * startPolicy, which makes AdminReceiver the active admin before the engine starts and waits until
 * the listener is bound. tearDown resets the fixture after each test. Wipes happen later on a
 * thread named WIPE, so tests reach them through awaitWipe.
 */
package com.wellelix.android.athena.plugin.policy;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.StringResources;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The policy plugin in the running engine: its SOAP methods and pages over the listen port, and
 * the configured policy pushed to the device policy manager with its notification and screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyPluginTest {

	/**
	 * Extra header text passed to request for form posts. The trailing CRLF ends it as one HTTP
	 * header line, and the bodies sent with it are URL-encoded, as in reason=Submit&password=1234.
	 */
	private static final String FORM = "Content-Type: application/x-www-form-urlencoded\r\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
	private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
	/**
	 * The admin component the tests make active in startPolicy and later remove with
	 * removeActiveAdmin, to show that password resets are then refused.
	 */
	private final ComponentName admin = new ComponentName(app, AdminReceiver.class);

	@After
	public void tearDown() throws Exception {
		// Runs after every test, passed or failed, so the next test's startPolicy begins from the
		// fixture's reset state.
		reset();
	}

	/** Starts the engine with the policy plugin, this app as active admin and the policy options. */
	private int startPolicy(String quality, int length) throws Exception {
		// Made active before start, so the plugin already finds an active admin;
		// soapGetPolicyStatus relies on this for IsAdminActive 1.
		shadowOf(dpm).setActiveAdmin(admin);
		int port = freePort();
		// The quality and length become the plugin's password options. Tests that only lock or
		// wipe pass an empty quality and length 0.
		start(plugin("policy", ".plugin.policy.PolicyPlugin") + listen(port)
				+ "<add key='plugin_policy_option_minimum_password_quality'>" + quality + "</add>"
				+ "<add key='plugin_policy_option_minimum_password_length'>" + length + "</add>");
		// The listener binds on its own thread, after the engine logged "Started".
		assertTrue(logged("Listening on port " + port));
		return port;
	}

	private static String soapCall(int port, String method, String arguments) throws Exception {
		// All policy SOAP calls share the path /policy/soap/ and the namespace urn:Policy;
		// arguments is the raw XML of the method's parameters, empty when it takes none.
		return soap(port, "/policy/soap/", null, "urn:Policy", method, arguments);
	}

	/** Cuts short the WipeThread's 10 s sleep and waits for the wipe to reach the device policy manager. */
	private void awaitWipe() throws Exception {
		// Thread.getAllStackTraces lists every live thread, and each one named WIPE is interrupted
		// so that its sleep ends at once instead of after 10 s.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("WIPE")) thread.interrupt();
		}
		// Polls until exactly one wipe has reached the shadow; each test that calls this triggers
		// a single wipe.
		await(() -> shadowOf(dpm).getWipeCalledTimes() == 1);
	}

	@Test
	public void soapGetPolicyStatus() throws Exception {
		int port = startPolicy("NUMERIC", 4);
		String reply = soapCall(port, "GetPolicyStatus", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply, reply.contains("<IsAdminActive>1</IsAdminActive>"));
		// The configured NUMERIC is reported here as quality 2, and the requested length 4 is
		// reported as given.
		assertTrue(reply, reply.contains("<EffectiveMinimumPasswordQuality>2</EffectiveMinimumPasswordQuality>"));
		assertTrue(reply, reply.contains("<RequestedMinimumPasswordLength>4</RequestedMinimumPasswordLength>"));
		// The admin is listed as package/.class, the short form for a class inside the app's own
		// package.
		assertTrue(reply, reply.contains("<ActiveAdmins><string>com.wellelix.android.athena/.plugin.policy.AdminReceiver</string></ActiveAdmins>"));
	}

	@Test
	public void soapResetPasswordMeetingPolicyThenRefused() throws Exception {
		int port = startPolicy("NUMERIC", 4);
		// 1234 has four digits, so it meets NUMERIC with length 4. Success both sets the password
		// and locks the device.
		String reply = soapCall(port, "ResetPassword", "<password>1234</password>");
		assertTrue(reply, reply.contains("<ResetPasswordResult>1</ResetPasswordResult>"));
		assertEquals("1234", shadowOf(dpm).getLastSetPassword());
		assertTrue(keyguard.isKeyguardLocked());

		// Without the admin the requirements cannot be relaxed for the second try.
		dpm.removeActiveAdmin(admin);
		// 12 is two digits short of length 4, so with the admin gone the reset answers 0 and the
		// stored password stays 1234.
		reply = soapCall(port, "ResetPassword", "<password>12</password>");
		assertTrue(reply, reply.contains("<ResetPasswordResult>0</ResetPasswordResult>"));
		assertEquals("1234", shadowOf(dpm).getLastSetPassword());
	}

	@Test
	public void soapLockDeviceLocksNowAndOneSecondLater() throws Exception {
		int port = startPolicy("", 0);
		String reply = soapCall(port, "LockDevice", "");
		assertTrue(reply, reply.contains("<LockDeviceResponse xmlns=\"urn:Policy\""));
		assertTrue(keyguard.isKeyguardLocked());
		// The test unlocks by hand and then advances the main looper's clock by one second, so the
		// next assertion passes only if a second lock was posted to run one second after the call.
		shadowOf(keyguard).setKeyguardLocked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void soapWipeDeviceReachesDevicePolicyManager() throws Exception {
		int port = startPolicy("", 0);
		String reply = soapCall(port, "WipeDevice", "");
		// The reply comes back before the wipe itself, which happens on the WIPE thread.
		assertTrue(reply, reply.contains("<WipeDeviceResponse xmlns=\"urn:Policy\""));
		awaitWipe();
	}

	@Test
	public void pagesAndForms() throws Exception {
		int port = startPolicy("NUMERIC", 4);
		String page = request(port, "GET", "/policy/", null, "", "");
		assertTrue(page, page.startsWith("HTTP/1.0 200"));
		assertTrue(page, page.contains("<h1>policy</h1>"));
		// The quality row has two value cells, both 2 - NUMERIC here.
		assertTrue(page, page.contains("<td>Minimum password quality</td><td>2 - NUMERIC</td><td>2 - NUMERIC</td>"));
		assertTrue(page, page.contains("com.wellelix.android.athena/.plugin.policy.AdminReceiver<br>"));
		// The lock and wipe pages each hold a form that posts back to its own page name.
		for (String name : new String[] { "lock", "wipe" }) {
			page = request(port, "GET", "/policy/" + name + ".html", null, "", "");
			assertTrue(page, page.contains("<form method=\"post\" action=\"" + name + ".html\">"));
		}

		page = request(port, "POST", "/policy/reset.html", null, FORM, "reason=Submit&password=1234");
		// A successful form post answers 301 with Location index.html, and the password reaches
		// DevicePolicyManager.
		assertTrue(page, page.startsWith("HTTP/1.0 301") && page.contains("Location: index.html"));
		assertEquals("1234", shadowOf(dpm).getLastSetPassword());

		// Unlocked first, so that only the lock post can have locked the keyguard again.
		shadowOf(keyguard).setKeyguardLocked(false);
		page = request(port, "POST", "/policy/lock.html", null, FORM, "reason=Lock");
		assertTrue(page, page.startsWith("HTTP/1.0 301"));
		assertTrue(keyguard.isKeyguardLocked());

		page = request(port, "POST", "/policy/wipe.html", null, FORM, "reason=Wipe");
		assertTrue(page, page.startsWith("HTTP/1.0 301"));
		awaitWipe();

		dpm.removeActiveAdmin(admin);
		// %3C1 decodes to <1, too short for length 4 and refused now that the admin is gone. The
		// page then comes back with 200 and the form refilled instead of a redirect.
		page = request(port, "POST", "/policy/reset.html", null, FORM, "reason=Submit&password=%3C1");
		assertTrue(page, page.startsWith("HTTP/1.0 200"));
		assertTrue(page, page.contains("<p>The password was refused.</p>"));
		assertTrue(page, page.contains("<form method=\"post\" action=\"reset.html\">"));
		// The refused value goes back into the form HTML-escaped, with < written as &lt;.
		assertTrue(page, page.contains("value=\"&lt;1\""));
	}

	@Test
	public void configuredPolicyNotifiesAndLeadsToPasswordScreen() throws Exception {
		// Length 6 rather than 4 shows that the configured policy itself, not a default, reaches
		// DevicePolicyManager at start.
		startPolicy("NUMERIC", 6);
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(null));
		assertEquals(6, dpm.getPasswordMinimumLength(null));
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// The notification is posted asynchronously under tag policy and id 1, so the test waits
		// for it. Its content intent carries reason=password.
		Notification notification = await(() -> shadowOf(manager).getNotification("policy", 1));
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("password", intent.getStringExtra("reason"));

		// The activity is built from that same intent. It shows the password reason, the NUMERIC
		// quality text and the length 6, and it hides the letter requirement row, whose parent
		// view is GONE.
		PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
		assertEquals(app.getString(StringResources.policy_reason_password),
				((TextView) activity.findViewById(IdResources.policy_reason)).getText().toString());
		assertEquals(app.getString(StringResources.policy_password_quality_2),
				((TextView) activity.findViewById(IdResources.policy_password_quality)).getText().toString());
		assertEquals("6", ((TextView) activity.findViewById(IdResources.policy_password_length)).getText().toString());
		assertEquals(View.GONE, ((View) activity.findViewById(IdResources.policy_password_letter).getParent()).getVisibility());

		// The button asks for a new password through ACTION_SET_NEW_PASSWORD with request code 1,
		// and the activity stays open while that screen runs.
		activity.findViewById(IdResources.policy_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started.intent.getAction());
		assertEquals(1, started.requestCode);
		assertFalse(activity.isFinishing());

		// Back from the password screen reports no deselected administrator.
		activity.onBackPressed();
		// The loop holds the list's own lock, so a broadcast added from another thread cannot
		// change the list mid-iteration.
		java.util.List<Intent> all = shadowOf(app).getBroadcastIntents();
		synchronized (all) {
			for (Intent sent : all) assertFalse(sent.getAction().endsWith(".mdm.DIABLED_DEVICE_ADMIN"));
		}
	}
}
