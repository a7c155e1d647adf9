/*
 * Plain stand-in for the device vendor's enterprise API: the certificate store of SecurityPolicy.
 * installCertificate takes an X.509 certificate (type ".crt", PEM or DER) or a PKCS#12 file (type
 * ".p12", opened with the password) and keeps its certificate under the credential store's prefix
 * and the given name: "CACERT_" for ".crt", "USRCERT_" for ".p12". Data that does not parse is
 * refused. getInstalledCertificateNames gives the names stored under a prefix, without it.
 */
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityPolicy {
	private final Map<String, CertificateInfo> store = new LinkedHashMap<>();

	SecurityPolicy() {
	}

	public synchronized boolean installCertificate(String type, byte[] value, String name, String password) {
		try {
			Certificate certificate = null;
			String prefix = null;
			if (".crt".equals(type)) {
				prefix = "CACERT_";
				certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
			} else if (".p12".equals(type)) {
				prefix = "USRCERT_";
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(new ByteArrayInputStream(value), password != null ? password.toCharArray() : new char[0]);
				// Only the certificate of the first alias listed is kept and the private key is
				// dropped, whereas the vendor's installCertificate puts a PKCS#12 file's key into
				// the credential store along with its certificate.
				for (String alias : Collections.list(keyStore.aliases())) {
					if (certificate == null) certificate = keyStore.getCertificate(alias);
				}
			}
			if (certificate == null) return false;
			store.put(prefix + name, new CertificateInfo(certificate));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized List<String> getInstalledCertificateNames(String prefix) {
		List<String> names = new ArrayList<>();
		for (String key : store.keySet()) {
			if (key.startsWith(prefix)) names.add(key.substring(prefix.length()));
		}
		return names;
	}

	/** The CA certificate of that name, else the user certificate of that name, else null. */
	public synchronized CertificateInfo getInstalledCertificate(String name) {
		CertificateInfo info = store.get("CACERT_" + name);
		return info != null ? info : store.get("USRCERT_" + name);
	}

	public synchronized boolean removeCertificate(String name, String prefix) {
		return store.remove(prefix + name) != null;
	}
}
