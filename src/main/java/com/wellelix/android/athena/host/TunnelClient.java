/*
 * A background thread, started by the constructor, keeps a pool of ClientSession objects, each
 * owning one socket to the tunnel server. Each loop pass drops sessions whose checkTimeout reports
 * them done, then opens new connections up to the maximum unless a retry wait is pending, and
 * broadcasts engine state when the open/closed status flips. stop sets the latch, closes any
 * socket still connecting and joins the thread, whose finally block closes the remaining sessions.
 * connected and connecting are volatile because other threads read them.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.Stopwatch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Outbound tunnel. Keeps up to max_sessions connections open to the tunnel server. Each connection
 * starts with the client info line ("client_info" CR LF); after it the server sends one HTTP
 * request, which a ClientSession serves as if it had come to the listener, and the connection
 * closes when the response is written. Every connection that ends is replaced by a new one.
 */
class TunnelClient implements Runnable {

	/**
	 * Engine that serves the requests.
	 */
	private HostEngine engine = null;

	/**
	 * Tunnel configuration.
	 */
	private HostConfig config = null;

	/**
	 * Stop signal.
	 */
	private BooleanLatch stopFlag = null;

	/**
	 * Tunnel thread.
	 */
	private Thread tunnelThread = null;

	/**
	 * True while at least one connection to the server is open.
	 */
	private volatile boolean connected = false;

	// The socket being connected, closed by stop.
	private volatile Socket connecting = null;

	/**
	 * Creates the tunnel client and starts connecting.
	 */
	public TunnelClient (HostEngine engine, HostConfig config) {
		if (engine == null)
			throw new NullPointerException ();
		if (config == null)
			throw new NullPointerException ();
		// The fields are assigned before the thread starts, so run always sees them set.
		this.engine = engine;
		this.config = config;
		stopFlag = new BooleanLatch ();
		tunnelThread = new Thread (this, "TunnelClient");
		tunnelThread.start ();
	}

	private void log (int priority, String message) {
		engine.getLogger ().log (priority, "Tunnel", message);
	}

	/**
	 * Opens connections up to the maximum and replaces those that end. After a failed connection
	 * the next attempt waits for the next retry delay; the last delay repeats until a connection
	 * succeeds.
	 */
	public void run () {
		List <ClientSession> sessions = new ArrayList <ClientSession> ();
		try {
			TunnelSettings tunnel = config.getTunnel ();
			int[] delays = tunnel.getRetryDelays ();
			// TLS when a client certificate or trusted certificates are set, plain TCP otherwise.
			boolean tls = tunnel.getClientCert ().length () > 0 || tunnel.getTrustedCerts ().length () > 0;
			SSLSocketFactory ssl = null;
			// failures counts consecutive failed connects, picks the retry delay, and goes back to
			// 0 after any success.
			int failures = 0;
			// Non-null only while a retry delay is being waited out; no connect is attempted until
			// it expires.
			Stopwatch retry = null;

			while (!stopFlag.isSignaled ()) {

				// Reap sessions that have served their request or lost their connection.
				for (int i = 0; i < sessions.size (); ) {
					if (sessions.get (i).checkTimeout ()) {
						// Removing without advancing i means the next session, now shifted into
						// slot i, is not skipped.
						sessions.remove (i);
					} else {
						i++;
					}
				}

				// The wait is only checked once per pass, and passes are about a second apart, so
				// a retry can start up to roughly a second after its delay has run out.
				if (retry == null || retry.remainingMillis () <= 0) {
					retry = null;
					while (sessions.size () < tunnel.getMaxSessions () && !stopFlag.isSignaled ()) {
						try {
							// The factory is built on the first TLS connect and then reused. If
							// building it throws, that counts as a connect failure, is retried
							// after the delay, and is rebuilt on the next try because ssl is still
							// null.
							if (tls && ssl == null)
								ssl = createSocketFactory (tunnel);
							sessions.add (connect (tunnel, ssl));
							failures = 0;
						} catch (Exception ex) {
							// With delays {5000, 30000, 60000}, failures 0, 1 and 2 give 5 s, 30 s
							// and 60 s, and every later failure stays at 60 s until a connect
							// succeeds.
							long delay = delays [Math.min (failures, delays.length - 1)];
							failures++;
							log (2, ex.toString () + ", retrying in " + AppInfo.formatDuration (delay));
							retry = new Stopwatch (delay);
							// break ends filling for this pass only; sessions opened earlier in
							// the same pass are kept.
							break;
						}
					}
				}

				// Logs and broadcasts only when the status changes, so a steady state produces no
				// repeated messages.
				if (connected != !sessions.isEmpty ()) {
					connected = !sessions.isEmpty ();
					log (3, (connected ? "Connected to " : "Disconnected from ")
							+ tunnel.getServerHost () + ":" + tunnel.getServerPort ());
					engine.broadcastState ();
				}

				// Wakes once a second so served sessions are closed promptly.
				stopFlag.awaitSignal (1000L);
			}
		} catch (Exception ex) {
			// Any exception outside the per-connect try, such as one from reading the settings,
			// logs at level 1 and ends the thread for good; the finally block still closes the
			// sessions.
			log (1, ex.toString ());
		} finally {
			connected = false;
			for (ClientSession session : sessions) {
				try { session.close (); } catch (Exception ex) { }
			}
		}
	}

	/**
	 * Opens one connection, sends the client info line and hands the connection to a session,
	 * which waits for the server's request. The idle timeout bounds the connect and every read.
	 */
	private ClientSession connect (TunnelSettings tunnel, SSLSocketFactory ssl) throws IOException {
		// connecting is assigned before the blocking connect, so stop can close this socket from
		// another thread and make connect throw at once.
		Socket s = connecting = new Socket ();
		try {
			// The idle timeout serves as both the connect timeout and the read timeout below; a
			// value of 0 means waiting without limit for both.
			s.connect (new InetSocketAddress (tunnel.getServerHost (), tunnel.getServerPort ()),
					tunnel.getIdleTimeout ());
			s.setSoTimeout (tunnel.getIdleTimeout ());
			if (ssl != null)
				s = ssl.createSocket (s, tunnel.getServerHost (), tunnel.getServerPort (), true);
			OutputStream out = s.getOutputStream ();
			out.write ((tunnel.getClientInfo () + "\r\n").getBytes ("UTF-8"));
			out.flush ();
			ClientSession session = new ClientSession (engine, config, s);
			// The session now owns the socket.
			s = null;
			return session;
		} finally {
			// Cleared whether or not the connect succeeded, so stop never closes a socket that a
			// session already owns.
			connecting = null;
			// On any exception before the handoff, s is still set and is closed here, whether it
			// is the plain socket or its TLS wrapper.
			if (s != null) s.close ();
		}
	}

	/**
	 * Makes the TLS socket factory. The client certificate is a PKCS12 asset written
	 * "file[:password]", as host_cert keystores are; the trusted certificates are a list of
	 * X.509 asset files, where ".system" or ".default" adds the platform's own, as in
	 * host_option_trusted_certs. Without trusted certificates the platform's are used.
	 */
	private SSLSocketFactory createSocketFactory (TunnelSettings tunnel) throws Exception {
		KeyManager[] kms = null;
		String keystore = tunnel.getClientCert ();
		if (keystore.length () > 0) {
			// With no colon the keystore opens with an empty password. The split is at the first
			// colon, so "client.p12:a:b" gives the file client.p12 and the password "a:b".
			char[] password = new char[0];
			int pos = keystore.indexOf (':');
			if (pos >= 0) {
				password = keystore.substring (pos + 1).toCharArray ();
				keystore = keystore.substring (0, pos);
			}
			KeyStore ks = KeyStore.getInstance ("PKCS12");
			InputStream in = openAsset (keystore);
			try { ks.load (in, password); } finally { in.close (); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
			kmf.init (ks, password);
			kms = kmf.getKeyManagers ();
		}

		TrustManager[] tms = null;
		String[] files = AppInfo.splitList (tunnel.getTrustedCerts ());
		if (files.length > 0) {
			KeyStore ks = KeyStore.getInstance (KeyStore.getDefaultType ());
			// An empty keystore of the default type collects every trusted certificate. Aliases
			// are 1, 2, 3 and so on, taken from its running size, so each new entry gets a fresh
			// alias.
			ks.load (null, null);
			for (String filename : files) {
				if (filename.equals (".system") || filename.equals (".default")) {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
					// Initialising with a null keystore gives the platform's default trust, whose
					// accepted issuers are copied in one by one.
					tmf.init ((KeyStore) null);
					for (TrustManager tm : tmf.getTrustManagers ()) {
						if (tm instanceof X509TrustManager) {
							for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers ())
								ks.setCertificateEntry (Integer.toString (ks.size () + 1), cert);
						}
					}
					continue;
				}
				InputStream in = openAsset (filename);
				try {
					// generateCertificates returns every certificate in the stream, so one asset
					// can hold a whole bundle.
					for (Certificate cert : CertificateFactory.getInstance ("X.509").generateCertificates (in))
						ks.setCertificateEntry (Integer.toString (ks.size () + 1), cert);
				} finally { in.close (); }
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
			tmf.init (ks);
			tms = tmf.getTrustManagers ();
		}

		SSLContext sc = SSLContext.getInstance ("TLS");
		// Null key managers mean no client certificate is offered, null trust managers mean the
		// platform's default trust, and a null random means the default source.
		sc.init (kms, tms, null);
		return sc.getSocketFactory ();
	}

	/**
	 * Opens a file from the asset locations the engine reads.
	 */
	private InputStream openAsset (String name) throws IOException {
		// A null return means the file is missing; it becomes a FileNotFoundException, which run's
		// per-connect catch logs and retries.
		InputStream in = engine.openResource (name);
		if (in == null)
			throw new FileNotFoundException (name);
		return in;
	}

	/**
	 * Returns true while at least one connection to the server is open.
	 */
	public boolean isConnected () {
		return connected;
	}

	/**
	 * Signals the client to stop and waits until its connections are closed.
	 */
	public synchronized void stop () {
		try {
			// The latch is set before the socket is closed, so a connect that fails because of the
			// close is followed by the loop's exit check.
			stopFlag.setSignaled (true);
			// A connect or handshake in progress ends at once instead of after its timeout.
			Socket s = connecting;
			if (s != null) s.close ();
			// join is repeated until the thread has really ended, since an interrupt makes it
			// return early. The method is synchronized, so two concurrent stop calls do not
			// interleave.
			while (tunnelThread.isAlive ()) {
				try { tunnelThread.join (); }
				catch (Exception ex) { }
			}
		} catch (Exception ex) { }
	}
}
