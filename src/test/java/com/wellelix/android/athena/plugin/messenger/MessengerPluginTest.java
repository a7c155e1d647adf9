/*
 * Runs the messenger plugin through the engine and checks it end to end. It covers SOAP
 * SendMessage and GetHistory under a message limit, and the page form that posts a message and
 * shows it escaped. It covers the notification that opens MessengerActivity to step through unread
 * messages, and a message delivered by push. The push test installs the services package, grants
 * the C2DM send permission, configures the sender and PushService's register URL, and feeds the
 * REGISTER service intent to PushService so that an id is announced. A push of
 * "messenger/send/..." to that id must then be stored in MessageDatabase. tearDown resets the
 * fixture and stops the push server.
 */
package com.wellelix.android.athena.plugin.messenger;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.core.NamedList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.PushService;

/**
 * The messenger plugin as the engine serves it, its notification and screen, and a pushed message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerPluginTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow is taken once at construction, from the application's notification manager that
	 * the plugin also posts to.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	private int port;

	@After
	public void tearDown() throws Exception {
		reset();
		PushService.stopServer();
	}

	private void startEngine(String config) throws Exception {
		port = freePort();
		start(plugin("messenger", ".plugin.messenger.MessengerPlugin") + listen(port) + config);
		assertTrue(logged("Listening on port " + port));
	}

	private String send(String text) throws Exception {
		// The text goes into content without escaping, so callers must pass plain words.
		return soap(port, "/messenger/soap/", null, "urn:Messenger", "SendMessage", "<content>" + text + "</content>");
	}

	@Test
	public void soapSendsAndHistoryKeepsItsLimit() throws Exception {
		// With a limit of 2 and three sends, the history keeps only the newest two, newest first.
		startEngine("<add key='plugin_messenger_option_message_limit'>2</add>");
		for (String text : new String[] { "one", "two", "three" }) {
			String reply = send(text);
			assertTrue(reply, reply.contains("<SendMessageResponse xmlns=\"urn:Messenger\">"));
		}
		String reply = soap(port, "/messenger/soap/", null, "urn:Messenger", "GetHistory", "");
		int three = reply.indexOf("<Content>three</Content>");
		// Requiring three to be above 0 also proves that message three is present.
		assertTrue(reply, three > 0 && three < reply.indexOf("<Content>two</Content>"));
		assertFalse(reply, reply.contains("<Content>one</Content>"));
	}

	@Test
	public void pageFormSendsMessage() throws Exception {
		startEngine("");
		// The body decodes to "Hello <there>", a CRLF and "again"; the page must escape the angle
		// brackets and turn the line break into <br>.
		String reply = request(port, "POST", "/messenger/", null, "Content-Type: application/x-www-form-urlencoded\r\n",
				"content=Hello+%3Cthere%3E%0D%0Aagain&reason=Send");
		assertTrue(reply, reply.startsWith("HTTP/1.0 301") && reply.contains("\r\nLocation: index.html\r\n"));
		String page = request(port, "GET", "/messenger/index.html", null, "", "");
		assertTrue(page, page.contains("<tr><td>Hello &lt;there&gt;<br>again</td>"));
	}

	@Test
	public void notificationOpensEachUnreadMessage() throws Exception {
		startEngine("");
		send("first");
		send("second");
		// Two unread messages share one notification under tag "messenger" and id 1.
		Notification notification = await(() -> notifications.getNotification("messenger", 1));
		MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		TextView message = activity.findViewById(IdResources.messenger_message);
		View dismiss = activity.findViewById(IdResources.messenger_dismiss);
		assertEquals("first", message.getText().toString());
		// Dismiss advances to the next unread message.
		dismiss.performClick();
		assertEquals("second", message.getText().toString());
		// with every message shown, the update broadcast takes the notification away
		assertTrue(await(() -> notifications.getNotification("messenger", 1) == null));
		// Dismissing with no unread message left finishes the activity.
		dismiss.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushedSendArrives() throws Exception {
		String url = PushService.startServer();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// The package and the permission are set before start so that they are in place when the
		// engine registers for push.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		start(plugin("messenger", ".plugin.messenger.MessengerPlugin")
				+ "<add key='host_option_c2dm_sender_email'>push@example.com</add>"
				+ "<add key='host_option_c2dm_register_url'>" + url + "</add>");
		Intent register = await(() -> {
			// Started services are drained until a REGISTER intent appears, and other services are
			// skipped; returning null lets await keep polling.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) return started;
			}
			return null;
		});
		// startCommand with flags 0 and startId 1 delivers the register intent to PushService.
		Robolectric.buildService(PushService.class, register).create().startCommand(0, 1);
		// await waits until PushService has announced an id, then takes the first one.
		String id = await(() -> PushService.getAnnounced().keySet().stream().findFirst().orElse(null));

		// The payload names the plugin and operation as a path before the text.
		assertTrue(PushService.push(app, id, "messenger/send/Hello from afar"));
		NamedList history = await(() -> {
			// The database is polled until at least one message is stored.
			NamedList messages = MessageDatabase.getInstance(app).loadMessages(false);
			return messages.getSize() > 0 ? messages : null;
		});
		// Each history entry is a NamedList whose Content value holds the text.
		assertEquals("Hello from afar", ((NamedList)history.valueAt(0)).valueOf("Content"));
	}
}
