/*
 * Builds URLConnections that carry per-URL custom headers and TLS settings taken from the engine's
 * HostConfig. refresh copies the configuration into the CacheDatabase tables custom_headers,
 * client_certs and trusted_certs, encrypting header values and keystore passwords.
 * loadFromDatabase then rebuilds the in-memory HeaderRule and SslRule lists from those tables.
 * openConnection applies every matching header rule and the first matching SSL rule. Both public
 * methods synchronize on the instance, so a refresh cannot replace the lists while a connection is
 * being set up.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.EncryptionHelper;
import com.wellelix.android.athena.core.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*package*/ class HttpConnectionFactory
{
// Singleton Instance:
	private static HttpConnectionFactory instance = null;
	public static synchronized HttpConnectionFactory getInstance(Context context)
	{
		if (instance == null) instance = new HttpConnectionFactory(context);
		return instance;
	}
	
// Private Variables:
	private Context context = null;
	private List headerRules = null;
	private List sslRules = null;
	
// Constructor:
	private HttpConnectionFactory(Context context)
	{
		if (context == null) throw new NullPointerException();
		this.context = context.getApplicationContext();
		
		// loadFromDatabase assigns both lists as its first step, so openConnection never sees null
		// lists even if loading fails later.
		try { loadFromDatabase(); }
		catch (Exception e) {}
	}
	
// Log HTTP Activity:
	private void logHttp(int level, String message)
	{
		HostLogger.getInstance(context).log(level, "HTTP", message);
	}
	
// Load Client Certificate:
	private KeyManager[] loadKeyManagers(String filename, byte[] keystore, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		Stopwatch loadTime = new Stopwatch();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ByteArrayInputStream in = new ByteArrayInputStream(keystore);
		ks.load(in, password);
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
		kmf.init(ks, null);
		KeyManager[] kmgs = kmf.getKeyManagers();
		
		logHttp(4, "Loaded " + filename + " in " + loadTime.elapsedMillis() + "ms");
		return kmgs;
	}
	
// Save Configuration Data:
	private void saveToDatabase()
	{
		// Without a running engine and a config nothing is saved, and the tables keep their
		// earlier rows.
		HostEngine engine = HostEngine.getInstance(context);
		if (engine != null)
		{
			HostConfig config = (HostConfig)engine.getConfig();
			if (config != null)
			{
				CacheDatabase db = CacheDatabase.getInstance(context);
				EncryptionHelper crypto = EncryptionHelper.getInstance(context);
				
				// Each table is cleared before rows are inserted again, so the stored rows follow
				// the current config instead of piling up.
				db.execute("DELETE FROM custom_headers");
				for (HeaderEntry header : (List<HeaderEntry>)config.getHeaders())
				{
					try
					{
						// A header whose value cannot be encoded or encrypted is skipped without
						// affecting the others.
						db.executeWithArgs(
							"INSERT INTO custom_headers (patterns, field, value) VALUES (?, ?, ?)",
							header.getPatterns(),
							header.getField(),
							crypto.encrypt(header.getValue().getBytes("UTF-8"))
						);
					}
					catch (Exception e) {}
				}
				
				db.execute("DELETE FROM client_certs");
				for (CertEntry cert : (List<CertEntry>)config.getCerts())
				{
					String patterns = cert.getPatterns();
					String keystore = cert.getKeystore();
					byte[] password = new byte[0];
					// The keystore string is either resource or resource:password, so
					// "client.p12:secret" stores resource "client.p12" with the encrypted bytes of
					// "secret". Without a colon, the password stays an empty, unencrypted byte
					// array.
					int pos = keystore.indexOf(':');
					if (pos >= 0)
					{
						try
						{
							password = keystore.substring(pos + 1).getBytes("UTF-8");
							password = crypto.encrypt(password);
						}
						catch (Exception e) {}
						keystore = keystore.substring(0, pos);
					}
					
					byte[] data = null;
					// Resources are read through the engine with a limit argument of 65536. A
					// keystore that cannot be opened or read is left out, and the same holds for
					// the trusted certificate files below.
					InputStream in = engine.openResource(keystore);
					if (in != null)
					{
						try { data = AppInfo.readStream(in, 65536); }
						catch (IOException e) {}
						finally
						{
							try { in.close(); }
							catch (IOException e) {}
						}
					}
					
					if (data != null)
					{
						db.executeWithArgs(
							"INSERT INTO client_certs (patterns, filename, keystore, password) VALUES (?, ?, ?, ?)",
							patterns,
							keystore,
							data,
							password
						);
					}
				}
				
				db.execute("DELETE FROM trusted_certs");
				boolean defAdded = false;
				String[] files = AppInfo.splitList(config.getOptions().getTrustedCerts());
				for (String filename : files)
				{
					// ".system" and ".default" are markers, not files; either one adds the single
					// NULL row below instead of reading a resource.
					if (filename.equals(".system") || filename.equals(".default"))
					{
						defAdded = true;
						continue;
					}
					
					byte[] data = null;
					InputStream in = engine.openResource(filename);
					if (in != null)
					{
						try { data = AppInfo.readStream(in, 65536); }
						catch (IOException e) {}
						finally
						{
							try { in.close(); }
							catch (IOException e) {}
						}
					}
					
					if (data != null)
					{
						db.executeWithArgs("INSERT INTO trusted_certs (filename, resource) VALUES (?, ?)", filename, data);
					}
				}
				
				// A NULL row stands for the system's default trusted certificates
				if (defAdded) db.execute("INSERT INTO trusted_certs (filename, resource) VALUES (NULL, NULL)");
			}
		}
	}
	
// Load Configuration Settings:
	private void loadFromDatabase()
	{
		// Fresh lists replace the old ones, so rules dropped from the configuration disappear
		// after a reload.
		headerRules = new ArrayList();
		sslRules = new ArrayList();
		CacheDatabase db = CacheDatabase.getInstance(context);
		EncryptionHelper crypto = EncryptionHelper.getInstance(context);
		
		Cursor r = db.query("SELECT patterns, field, value FROM custom_headers ORDER BY id");
		try
		{
			while (r.moveToNext())
			{
				try
				{
					String patterns = r.getString(0);
					String field = r.getString(1);
					byte[] data = r.getBlob(2);
					// A row whose value fails to decrypt is skipped on its own.
					String value = new String(crypto.decrypt(data), "UTF-8");
					headerRules.add(new HeaderRule(field, value, patterns));
				}
				catch (Exception e) { continue; }
			}
		}
		finally { r.close(); }
		
		TrustManager[] tms = null;
		// If no trust managers can be built, tms stays null and SSLContext.init falls back to the
		// platform's default trust.
		try { tms = loadTrustManagers(); }
		catch (Exception e) {}
		
		r = db.query("SELECT patterns, filename, keystore, password FROM client_certs ORDER BY id");
		try
		{
			while (r.moveToNext())
			{
				try
				{
					String patterns = r.getString(0);
					String filename = r.getString(1);
					byte[] keystore = r.getBlob(2);
					byte[] p = r.getBlob(3);
					String password = new String(crypto.decrypt(p), "UTF-8");
					// Each client certificate row gets its own SSLContext, which pairs its key
					// managers with the shared trust managers, giving one SslRule per row in id
					// order.
					KeyManager[] kms = loadKeyManagers(filename, keystore, password.toCharArray());
					
					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(kms, tms, null);
					SSLSocketFactory sf = sc.getSocketFactory();
					sslRules.add(new SslRule(sf, patterns));
				}
				catch (Exception e) { continue; }
			}
		}
		finally { r.close(); }
		
		// The catch-all "*" rule is added last, so any HTTPS URL not matched by a
		// client-certificate rule still uses the configured trust managers.
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tms, null);
			SSLSocketFactory sf = sc.getSocketFactory();
			sslRules.add(new SslRule(sf, "*"));
		}
		catch (Exception e) {}
	}
	
// Load Trusted Certificate Data:
	private TrustManager[] loadTrustManagers() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		TrustManager[] tms = null;
		Stopwatch loadTime = new Stopwatch();
		// An empty in-memory BKS store is filled with the certificates from trusted_certs and,
		// when a NULL row asks for it, the system's accepted issuers.
		KeyStore ks = KeyStore.getInstance("BKS");
		ks.load(null, null);
		
		Cursor r = CacheDatabase.getInstance(context).query("SELECT resource FROM trusted_certs ORDER BY id");
		boolean defaults = false;
		try
		{
			while (r.moveToNext())
			{
				try
				{
					byte[] resource = r.getBlob(0);
					if (resource != null)
					{
						ByteArrayInputStream in = new ByteArrayInputStream(resource);
						
						Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
						// Aliases come from the current size ("1", "2", …), so every certificate
						// gets a distinct alias, including several from one resource.
						for (Certificate cert : certs) ks.setCertificateEntry(Integer.toString(ks.size() + 1), cert);
					}
					else
						defaults = true;
				}
				catch (Exception e) { continue; }
			}
		}
		finally { r.close(); }
		
		// A NULL resource row copies the platform's default accepted issuers into the same store,
		// so configured and system certificates are trusted together.
		if (defaults)
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					X509Certificate[] certs = ((X509TrustManager)tm).getAcceptedIssuers();
					for (X509Certificate cert : certs) ks.setCertificateEntry(Integer.toString(ks.size() + 1), cert);
				}
			}
		}
		
		// When the store holds no certificates, null is returned and the contexts use default
		// trust.
		if (ks.size() > 0)
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(ks);
			tms = tmf.getTrustManagers();
			// For example, a count of 1 logs "1 trusted cert" and a count of 3 logs "3 trusted
			// certs".
			logHttp(4, "Loaded " + ks.size() + " trusted cert" + ((ks.size() != 1) ? "s" : "") + " in " + loadTime.elapsedMillis() + "ms");
		}
		
		return tms;
	}
	
// Open Network Connection:
	public synchronized URLConnection openConnection(String urlStr) throws IOException
	{
		if (urlStr == null) throw new NullPointerException();
		// "https.naive:" URLs skip the certificate and hostname checks
		boolean naive = false;
		if (urlStr.startsWith("https.naive:"))
		{
			urlStr = "https:" + urlStr.substring(12);
			naive = true;
		}
		URL url = new URL(urlStr);
		URLConnection con = url.openConnection();
		// Every matching header rule is applied in list order; a later rule for the same header
		// name overrides an earlier one, because setRequestProperty replaces the value.
		if (con instanceof HttpURLConnection)
		{
			for (HeaderRule rule : (List<HeaderRule>)headerRules) rule.applyTo(urlStr, (HttpURLConnection)con);
		}
		if (con instanceof HttpsURLConnection)
		{
			if (naive)
			{
				((HttpsURLConnection)con).setHostnameVerifier(AppInfo.getNaiveHostnameVerifier());
				((HttpsURLConnection)con).setSSLSocketFactory(AppInfo.getNaiveSocketFactory());
			}
			else
			{
				for (SslRule rule : (List<SslRule>)sslRules)
				{
					// Only the first matching rule sets the socket factory, and because "*" comes
					// last, client-certificate rules take priority.
					if (rule.applyTo(urlStr, (HttpsURLConnection)con)) break;
				}
			}
		}
		con.setAllowUserInteraction(false);
		con.setUseCaches(false);
		return con;
	}
	
// Refresh Settings:
	public synchronized void refresh()
	{
		// Saving and loading fail independently, so after a failed save the factory still reloads
		// whatever the tables hold.
		try { saveToDatabase(); }
		catch (Exception e) {}
		
		try { loadFromDatabase(); }
		catch (Exception e) {}
	}
}
