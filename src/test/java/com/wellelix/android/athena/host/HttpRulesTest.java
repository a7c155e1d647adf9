/*
 * Loads outbound HTTP rules through a hard engine start, then opens connections with
 * HttpConnectionFactory against loopback servers started here. serve installs a catch-all handler
 * that records what a Reader takes from each exchange into seen and echoes it back, so a test can
 * check the recorded value or the response body. One test checks that a header rule adds its field
 * to a library fetch. The other builds self-signed TLS servers and a client keystore in the assets
 * folder to check trusted certificates, the naive scheme and a client certificate rule. tearDown
 * stops every server and resets engine singletons.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.EncryptionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The outbound HTTP rules of HttpConnectionFactory, as a hard start of the engine loads them from
 * the configuration, against loopback HTTP and TLS servers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

	/**
	 * One password protects both the server key entries and device.p12, and the keystore config
	 * entry gives it after the file name.
	 */
	private static final char[] PASSWORD = "pw".toCharArray();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Written from server handler threads and read from the test thread, so every access holds its
	 * lock.
	 */
	private final List<String> seen = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		for (HttpServer server : servers) server.stop(0);
		EngineFixture.reset();
	}

	/** Records what the handler reads off each exchange, and answers with it. */
	private interface Reader {
		String read(HttpExchange exchange) throws Exception;
	}

	private <T extends HttpServer> T serve(T server, Reader reader) {
		server.createContext("/", exchange -> {
			byte[] body;
			try {
				String value = reader.read(exchange);
				synchronized (seen) { seen.add(value); }
				body = value.getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e) { body = new byte[0]; }
			// The exact length is sent; HttpServer treats 0 as a chunked body, which is what an
			// empty body gets here.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return server;
	}

	private static String base(HttpServer server, String scheme) {
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The hard start refreshes the rules and then starts the library updater. */
	private Intent awaitHardStart() throws Exception {
		return EngineFixture.await(() -> {
			Intent intent = shadowOf(app).getNextStartedService();
			// getNextStartedService consumes each intent it returns, and returning null for any
			// other service keeps polling.
			return intent != null && LibraryUpdater.class.getName().equals(intent.getComponent().getClassName()) ? intent : null;
		});
	}

	private String read(String url) throws Exception {
		// Connections come from the factory, so the rules loaded at the hard start apply to them.
		HttpURLConnection connection = (HttpURLConnection) HttpConnectionFactory.getInstance(app).openConnection(url);
		try (InputStream in = connection.getInputStream()) {
			return new String(AppInfo.readStream(in, 4096), StandardCharsets.UTF_8);
		}
		finally { connection.disconnect(); }
	}

	@Test
	public void libraryFetchOfAHardStartCarriesTheHeaderRuleValue() throws Exception {
		HttpServer server = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0),
				exchange -> String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
		String base = base(server, "http");
		EngineFixture.start("<add key='host_option_library_manifest_url'>" + base + "manifest.xml</add>"
				+ "<add key='host_header'>token</add><add key='host_header_token_patterns'>" + base + "*</add>"
				+ "<add key='host_header_token_field'>X-Token</add><add key='host_header_token_value'>s3cret</add>");
		awaitHardStart();
		// Started services are only recorded, so the updater is created by hand; its fetch of
		// manifest.xml reaches the server under base* and carries the rule's header.
		Robolectric.buildService(LibraryUpdater.class).create();
		EngineFixture.await(() -> { synchronized (seen) { return !seen.isEmpty(); } });
		assertEquals("s3cret", seen.get(0));
		// A stored value that does not decrypt gives no value, not its stored bytes.
		assertNull(EncryptionHelper.getInstance(app).decrypt("s3cret".getBytes(StandardCharsets.UTF_8)));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys, signed below with SHA256withECDSA.
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	/** A self-signed certificate for 127.0.0.1. */
	private static X509Certificate certificate(String name, KeyPair keys) throws Exception {
		// Issuer and subject are the same name, so the certificate is self-signed; the serial
		// comes from nanoTime so certificates differ, and validity runs from one minute ago to one
		// hour ahead.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + name), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=" + name), keys.getPublic());
		// The IP address entry lets hostname checks accept https URLs on 127.0.0.1.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}

	private static KeyStore store(String provider, KeyPair keys, X509Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", provider);
		// Loading with null creates an empty store before the entry is added.
		store.load(null, null);
		store.setKeyEntry("key", keys.getPrivate(), PASSWORD, new Certificate[] { cert });
		return store;
	}

	/**
	 * A loopback TLS server with a self-signed certificate (saved as server-name.crt in the assets)
	 * that asks for a client certificate and answers with its subject, or "none".
	 */
	private HttpsServer tls(String name) throws Exception {
		KeyPair keys = keys();
		X509Certificate cert = certificate(name, keys);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The server's key store uses the SUN provider, while the device store below is built with
		// BC.
		kmf.init(store("SUN", keys, cert), PASSWORD);
		X509TrustManager anyClient = new X509TrustManager() {
			// Any client chain is accepted, so the handler can report the subject of whatever
			// client certificate was offered.
			@Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			@Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
			@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) { params.setWantClientAuth(true); }
		});
		// Written as DER bytes; only the trusted server's file is named in the config.
		Files.write(assets("server-" + name + ".crt").toPath(), cert.getEncoded());
		return serve(server, exchange -> {
			// The first peer certificate is the client's own, and getName gives its subject in RFC
			// 2253 form, such as CN=device.
			try { return ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName(); }
			catch (SSLPeerUnverifiedException e) { return "none"; }
		});
	}

	private File assets(String name) {
		File dir = new File(app.getFilesDir(), "assets");
		dir.mkdirs();
		return new File(dir, name);
	}

	@Test
	public void naiveAcceptsAnyCertificatePlainHttpsRefusesItAndACertRulePresentsTheClientCertificate() throws Exception {
		HttpsServer trusted = tls("trusted");
		HttpsServer unknown = tls("unknown");
		KeyPair device = keys();
		try (FileOutputStream out = new FileOutputStream(assets("device.p12"))) {
			store("BC", device, certificate("device", device)).store(out, PASSWORD);
		}
		String deviceUrls = base(trusted, "https") + "device/*";
		// Only server-trusted.crt is trusted, and the client certificate rule covers only URLs
		// under device/ on the trusted server.
		EngineFixture.start("<add key='host_option_trusted_certs'>server-trusted.crt</add>"
				+ "<add key='host_cert'>device</add><add key='host_cert_device_patterns'>" + deviceUrls + "</add>"
				+ "<add key='host_cert_device_keystore'>device.p12:pw</add>");
		awaitHardStart();

		// Under device/ the keystore's certificate is presented; elsewhere on the same server none
		// is.
		assertEquals("CN=device", read(base(trusted, "https") + "device/x"));
		assertEquals("none", read(base(trusted, "https") + "other"));
		// The https.naive scheme connects to the server whose certificate is not trusted, and
		// sends no client certificate.
		assertEquals("none", read(base(unknown, "https.naive") + "x"));
		try {
			// Plain https to that server must fail with an SSLException.
			read(base(unknown, "https") + "x");
			fail("an untrusted certificate was accepted");
		}
		catch (SSLException expected) {
		}
	}
}
