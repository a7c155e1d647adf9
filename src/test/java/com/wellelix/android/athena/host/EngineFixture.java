/*
 * Helpers for tests that run the whole engine in-process. start writes entries built by plugin,
 * listen or raw strings into files/assets/config.xml and creates HostService; await and logged
 * then poll while idling the main looper, and request and soap talk to the listener over a
 * loopback socket. service is the only state held here. reset must run in each test's teardown to
 * destroy it, stop a running HostEngine and null the instance field of each listed singleton, or
 * the next test reuses objects bound to the previous application.
 */
package com.wellelix.android.athena.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.wellelix.android.athena.core.EncryptionHelper;
import com.wellelix.android.athena.mdmadmin.CleanupManager;
import com.wellelix.android.athena.plugin.messenger.MessageDatabase;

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
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared by the tests that run the engine: a configuration written to files/assets, the engine
 * started through HostService, requests over a real loopback socket, and the reset of the
 * process-wide singletons, which outlive Robolectric's per-test application.
 */
public final class EngineFixture {

	/**
	 * SOAP_START and SOAP_END wrap a method element in a SOAP 1.1 envelope body, as soap sends it.
	 */
	public static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>";
	public static final String SOAP_END = "</env:Body></env:Envelope>";

	/**
	 * Set by start and cleared by reset; null when no engine is running.
	 */
	private static ServiceController<HostService> service;

	private EngineFixture() {
	}

	/** Config entries naming one plugin by its id and class. */
	public static String plugin(String id, String code) {
		// Example: plugin("policy", ".plugin.policy.PolicyPlugin") yields a host_plugin entry
		// holding policy, a host_plugin_policy_code entry holding the class, and a
		// host_plugin_policy_name entry equal to the id.
		return "<add key='host_plugin'>" + id + "</add><add key='host_plugin_" + id + "_code'>" + code + "</add>"
				+ "<add key='host_plugin_" + id + "_name'>" + id + "</add>";
	}

	/** Config entries for a listener on the port. */
	public static String listen(int port) {
		// The session limit of 4 and idle timeout of 30 are fixed, so tests vary only the port.
		return "<add key='host_listen_server_port'>" + port + "</add><add key='host_listen_max_sessions'>4</add>"
				+ "<add key='host_listen_idle_timeout'>30</add>";
	}

	/**
	 * Puts BouncyCastle second, right after Conscrypt, where Android has it; Robolectric adds it
	 * last, behind the JDK's providers.
	 */
	public static void hostProviders() {
		// The provider is looked up before removal so the same instance can be reinserted;
		// insertProviderAt counts from 1, so 2 puts it second.
		Provider bc = Security.getProvider("BC");
		Security.removeProvider("BC");
		Security.insertProviderAt(bc, 2);
	}

	/** Writes files/assets/config.xml from the entries and starts HostService. */
	public static void start(String config) throws Exception {
		// Providers are reordered first so that anything the engine creates during onCreate
		// already finds BouncyCastle in second place.
		hostProviders();
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getFilesDir(), "assets");
		// A fresh files dir has no assets folder; mkdirs returns false when it already exists,
		// which is why its result is ignored.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "config.xml"))) {
			out.write(("<config>" + config + "</config>").getBytes(StandardCharsets.UTF_8));
		}
		// create runs onCreate only; the controller is kept so reset can destroy the service.
		service = Robolectric.buildService(HostService.class).create();
	}

	/** Destroys the service started by start, stops the engine and drops the singletons. */
	public static void reset() throws Exception {
		if (service != null) service.destroy();
		service = null;
		Field field = HostEngine.class.getDeclaredField("instance");
		field.setAccessible(true);
		// The running engine is stopped before its reference is dropped, since it could no longer
		// be reached afterwards.
		if (field.get(null) != null) ((HostEngine) field.get(null)).stop();
		for (Class<?> type : new Class<?>[] { HostEngine.class, HostLogger.class, HostDatabase.class, HttpConnectionFactory.class,
				CacheDatabase.class, LibraryStore.class, CleanupManager.class, EncryptionHelper.class,
				MessageDatabase.class, IntentQueue.class }) {
			// Each listed class must declare a static field named instance, or getDeclaredField
			// throws NoSuchFieldException and the teardown fails.
			field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// These statics outlive the application as well, so they are set back to the values every
		// test starts from.
		StubActivity.launched = false;
		com.wellelix.android.athena.mdmadmin.CleanupDelay.cleanupDelay = 10000L;
	}

	/** Idles the main looper until the condition gives a value other than null or false, for at most 30 s. */
	public static <T> T await(Callable<T> condition) throws Exception {
		// Polls every 20 ms; the deadline is checked after the condition, so the condition gets
		// one last call past 30 s before the AssertionError.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
			// Idling runs the work posted to the main thread, which is how results from background
			// threads reach broadcasts and started activities.
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Both null and Boolean.FALSE count as not ready, so a condition can return a boolean
			// or the object it waited for.
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	/** True once the engine has logged a line containing text (within 30 s). */
	public static boolean logged(String text) throws Exception {
		return await(() -> {
			// Only the events that getRecentEvents(200) returns are searched, so a line pushed out
			// by later logging is not found.
			for (HostLogger.LogEvent event : HostLogger.getInstance(RuntimeEnvironment.getApplication()).getRecentEvents(200)) {
				if (event.getMessage().contains(text)) return true;
			}
			return false;
		});
	}

	/** A free loopback port. */
	public static int freePort() throws Exception {
		// The probe socket closes on return, so the port is free but not reserved until the engine
		// binds it.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/**
	 * One request over a real socket to the listener; user is "name:password" or null, headers
	 * are extra header lines each ending in CRLF. Returns the whole response.
	 */
	public static String request(int port, String method, String path, String user, String headers, String body) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A 20 s read timeout makes a listener that never answers throw SocketTimeoutException
			// instead of hanging the test.
			socket.setSoTimeout(20000);
			byte[] content = body.getBytes(StandardCharsets.UTF_8);
			// HTTP/1.0 lets the reply be read until the server closes the connection.
			// Content-Length counts UTF-8 bytes, not characters, and the final CRLF ends the
			// header block, so extra headers must already end in CRLF.
			String head = method + " " + path + " HTTP/1.0\r\nContent-Length: " + content.length + "\r\n"
					+ (user != null ? "Authorization: Basic " + Base64.encodeToString(user.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n" : "")
					+ headers + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(content);
			out.flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] chunk = new byte[4096];
			// Reads until the stream ends, when read returns -1, and keeps every byte of the
			// reply, headers included.
			for (int n; (n = in.read(chunk)) > 0; ) reply.write(chunk, 0, n);
			return reply.toString("UTF-8");
		}
	}

	/** A SOAP call of method in namespace ns with the argument elements, as the listener gets it. */
	public static String soap(int port, String path, String user, String ns, String method, String arguments) throws Exception {
		// Example: ns urn:Policy and method GetPolicyStatus give the SOAPAction
		// "urn:Policy/GetPolicyStatus" and a body element GetPolicyStatus in that namespace.
		return request(port, "POST", path, user, "SOAPAction: \"" + ns + "/" + method + "\"\r\nContent-Type: text/xml\r\n",
				SOAP_START + "<" + method + " xmlns=\"" + ns + "\">" + arguments + "</" + method + ">" + SOAP_END);
	}
}
