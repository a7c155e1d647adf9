package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.wellelix.android.athena.core.EncryptionHelper;
import com.wellelix.android.athena.mdmadmin.CleanupManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine as HostService starts it, with a configuration written to files/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostEngineTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<HostService> service;

	/** Stops the engine and drops the process-wide singletons, which outlive Robolectric's per-test application. */
	static void reset() throws Exception {
		Field field = HostEngine.class.getDeclaredField("instance");
		field.setAccessible(true);
		if (field.get(null) != null) ((HostEngine) field.get(null)).stop();
		for (Class<?> type : new Class<?>[] { HostEngine.class, HostLogger.class, HostDatabase.class, HttpConnectionFactory.class,
				CacheDatabase.class, LibraryStore.class, CleanupManager.class, EncryptionHelper.class }) {
			field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) service.destroy();
		reset();
	}

	private void start(String config) throws Exception {
		File dir = new File(app.getFilesDir(), "assets");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "config.xml"))) {
			out.write(("<config>" + config + "</config>").getBytes(StandardCharsets.UTF_8));
		}
		service = Robolectric.buildService(HostService.class).create();
	}

	/** Waits up to 20 s for a line logged by the engine that contains text. */
	private boolean logged(String text) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (HostLogger.LogEvent event : HostLogger.getInstance(app).getRecentEvents(100)) {
				if (event.getMessage().contains(text)) return true;
			}
		}
		return false;
	}

	/** One request over a real socket; returns the whole response. */
	private static String request(int port, String method, String user, String action, String body) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(20000);
			byte[] content = body.getBytes(StandardCharsets.UTF_8);
			String head = method + " /policy/soap/ HTTP/1.0\r\nContent-Length: " + content.length + "\r\n"
					+ "Authorization: Basic " + Base64.encodeToString(user.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n"
					+ (action != null ? "SOAPAction: \"" + action + "\"\r\nContent-Type: text/xml\r\n" : "") + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(content);
			out.flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; ) reply.write(chunk, 0, n);
			return reply.toString("UTF-8");
		}
	}

	@Test
	public void loadsPluginsAndServesSoapByLevel() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		start("<add key='host_plugin'>policy</add>"
				+ "<add key='host_plugin_policy_code'>.plugin.policy.PolicyPlugin</add>"
				+ "<add key='host_plugin_policy_name'>policy</add>"
				+ "<add key='host_listen_server_port'>" + port + "</add>"
				+ "<add key='host_listen_max_sessions'>4</add>"
				+ "<add key='host_listen_idle_timeout'>30</add>"
				+ "<add key='host_user'>admin guest</add>"
				+ "<add key='host_user_admin_name'>admin</add><add key='host_user_admin_password'>secret</add>"
				+ "<add key='host_user_admin_level'>2</add>"
				+ "<add key='host_user_guest_name'>guest</add><add key='host_user_guest_password'>guest</add>"
				+ "<add key='host_user_guest_level'>1</add>"
				+ "<add key='host_level'>policy</add>"
				+ "<add key='host_level_policy_token'>SOAP:urn:Policy/*</add><add key='host_level_policy_value'>2</add>");
		assertTrue(logged("Loading .plugin.policy.PolicyPlugin"));
		assertTrue(logged("Started"));

		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
				+ "<GetPolicyStatus xmlns=\"urn:Policy\"/></env:Body></env:Envelope>";
		String reply = request(port, "POST", "admin:secret", "urn:Policy/GetPolicyStatus", envelope);
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply, reply.contains("<GetPolicyStatusResponse xmlns=\"urn:Policy\"><GetPolicyStatusResult>"));

		reply = request(port, "POST", "guest:guest", "urn:Policy/GetPolicyStatus", envelope);
		assertTrue(reply, reply.startsWith("HTTP/1.0 401"));
		assertTrue(reply, reply.contains("WWW-Authenticate: Basic realm="));

		reply = request(port, "GET", "admin:secret", null, "");
		assertEquals("HTTP/1.0 405", reply.substring(0, 12));
	}

	@Test
	public void configErrorRestartsWithBackoff() throws Exception {
		start("<add key='host_listen_server_port'>none</add>");
		assertTrue(logged("Invalid Value: host_listen_server_port"));
		assertTrue(logged("Restarting in 1 minute"));
	}
}
