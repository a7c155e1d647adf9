/*
 * Starts the engine through EngineFixture with a config built per test, and checks it through the
 * log and real loopback requests. One test loads the policy plugin with two users and a level rule
 * and checks SOAP access per user level. Another places a config under the package folder on
 * external storage and checks that it is ignored, and the last checks that a bad port value is
 * logged and a restart scheduled. tearDown always calls reset, so each test starts with fresh
 * singletons.
 */
package com.wellelix.android.athena.host;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine as HostService starts it, with a configuration written to files/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostEngineTest {

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void loadsPluginsAndServesSoapByLevel() throws Exception {
		int port = freePort();
		// admin has level 2 and guest level 1, and the policy level rule asks for 2 on every SOAP
		// method in urn:Policy, matched by the trailing *.
		start(plugin("policy", ".plugin.policy.PolicyPlugin") + listen(port)
				+ "<add key='host_user'>admin guest</add>"
				+ "<add key='host_user_admin_name'>admin</add><add key='host_user_admin_password'>secret</add>"
				+ "<add key='host_user_admin_level'>2</add>"
				+ "<add key='host_user_guest_name'>guest</add><add key='host_user_guest_password'>guest</add>"
				+ "<add key='host_user_guest_level'>1</add>"
				+ "<add key='host_level'>policy</add>"
				+ "<add key='host_level_policy_token'>SOAP:urn:Policy/*</add><add key='host_level_policy_value'>2</add>");
		assertTrue(logged("Loading .plugin.policy.PolicyPlugin"));
		assertTrue(logged("Listening on port " + port));

		String reply = soap(port, "/policy/soap/", "admin:secret", "urn:Policy", "GetPolicyStatus", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply, reply.contains("<GetPolicyStatusResponse xmlns=\"urn:Policy\"><GetPolicyStatusResult>"));

		reply = soap(port, "/policy/soap/", "guest:guest", "urn:Policy", "GetPolicyStatus", "");
		// guest's level 1 is below the 2 the rule asks for, so the call gets 401 with a Basic
		// challenge.
		assertTrue(reply, reply.startsWith("HTTP/1.0 401"));
		assertTrue(reply, reply.contains("WWW-Authenticate: Basic realm="));

		reply = request(port, "GET", "/policy/soap/", "admin:secret", "", "");
		// Characters 0 to 12 cover exactly the status code; a GET on the SOAP path is refused even
		// with valid credentials.
		assertEquals("HTTP/1.0 405", reply.substring(0, 12));
	}

	@Test
	public void configInThePackageFolderOfSharedStorageIsNotRead() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName() + "/assets");
		shared.mkdirs();
		// The shared copy sets an invalid port; had it been read, the engine would log a config
		// error rather than listening.
		Files.write(new File(shared, "config.xml").toPath(),
				"<config><add key='host_listen_server_port'>none</add></config>".getBytes(StandardCharsets.UTF_8));
		int port = freePort();
		start(listen(port));
		assertTrue(logged("Listening on port " + port));
	}

	@Test
	public void configErrorRestartsWithBackoff() throws Exception {
		start("<add key='host_listen_server_port'>none</add>");
		assertTrue(logged("Invalid Value: host_listen_server_port"));
		// The log reports a one-minute wait before the engine restarts.
		assertTrue(logged("Restarting in 1 minute"));
	}
}
