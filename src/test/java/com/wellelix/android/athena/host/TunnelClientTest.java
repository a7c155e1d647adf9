/*
 * Starts the engine with tunnel options pointing at a TunnelServer on a free local port and checks
 * the whole client cycle. The server accepts the connection and reads the client info, sends a
 * SOAP GetPolicyStatus request down it, reads the HTTP answer and accepts the replacement
 * connection. After the server closes, the test waits for tunnel_active false in the engine's
 * update broadcasts, reopens the same port and checks no connection comes until the device clock
 * moves one second.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.TunnelServer;

/**
 * The engine, started through HostService with a tunnel and no listen port, connects out to the
 * tunnel stand-in, answers a SOAP request sent down the tunnel, and connects again after the
 * server went away.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelClientTest {

	@Test
	public void answersThroughTunnelAndReconnects() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Port 0 picks a free port, kept so the second server listens on the same one.
		TunnelServer tunnel = new TunnelServer(0);
		int port = tunnel.getPort();
		// Each update's tunnel_active value is appended, so the last entry is the current state.
		List<Boolean> active = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				active.add(intent.getBooleanExtra("tunnel_active", false));
			}
		}, new IntentFilter("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE"));
		// The retry delay of 1 matches the one-second clock advance below.
		EngineFixture.start(EngineFixture.plugin("policy", ".plugin.policy.PolicyPlugin")
				+ "<add key='host_tunnel_server_host'>127.0.0.1</add>"
				+ "<add key='host_tunnel_server_port'>" + port + "</add>"
				+ "<add key='host_tunnel_server_options'>0</add>"
				+ "<add key='host_tunnel_client_info'>agent-1</add>"
				+ "<add key='host_tunnel_retry_delay'>1</add>"
				+ "<add key='host_tunnel_max_sessions'>1</add>"
				+ "<add key='host_tunnel_idle_timeout'>60</add>"
				+ "<add key='host_tunnel_active_timeout'>0</add>");
		try {
			// accept returns the client info the agent sent; 60 s allows for the engine starting
			// up.
			assertEquals("agent-1", tunnel.accept(60000));
			String answer = tunnel.send(TunnelServer.soap("/policy/soap/", "urn:Policy/GetPolicyStatus",
					EngineFixture.SOAP_START + "<GetPolicyStatus xmlns=\"urn:Policy\"/>" + EngineFixture.SOAP_END));
			assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
			assertTrue(answer, answer.contains("<GetPolicyStatusResponse xmlns=\"urn:Policy\">"));
			// the used connection is replaced
			assertEquals("agent-1", tunnel.accept(20000));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(active.contains(true));

			// the server goes away: the connection drops and connecting fails; the client tries
			// again once the retry delay has passed on the device clock
			tunnel.close();
			// Waits up to 200 × 100 ms = 20 s for the latest broadcast to report the tunnel
			// inactive.
			for (int i = 0; i < 200 && active.get(active.size() - 1); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(active.get(active.size() - 1));
			tunnel = new TunnelServer(port);
			try {
				// Robolectric's clock stands still until advanced, so 1.5 s of real time without a
				// connection shows the client waits on the device clock.
				tunnel.accept(1500);
				fail("connected before the retry delay");
			} catch (SocketTimeoutException expected) {
			}
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			assertEquals("agent-1", tunnel.accept(20000));
		} finally {
			EngineFixture.reset();
			// Closes whichever server tunnel refers to when the test ends, the second one on the
			// normal path.
			tunnel.close();
		}
	}
}
