/*
 * Installs, lists, reads and removes certificates through a security-policy object obtained by
 * reflection from a device-policy object. CA and user certificates are told apart by the CACERT_
 * or USRCERT_ prefix passed to shared target methods, and installs pass .crt or .p12. Failures are
 * printed; boolean calls then return false, list calls an empty list and the certificate read
 * null.
 */
package com.wellelix.android.athena.core.policy;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public final class SecurityPolicyWrapper {

	/**
	 * Set once by the constructor. It is null if getSecurityPolicy failed, and then every method
	 * returns its failure value.
	 */
	private Object securityPolicy = null;

	SecurityPolicyWrapper(Object devicePolicy) {
		try {
			securityPolicy = devicePolicy.getClass()
					.getMethod("getSecurityPolicy").invoke(devicePolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public X509Certificate getInstalledCertificate(String aliasName) {
		X509Certificate x509Certificate = null;
		try {
			Object certObject = securityPolicy.getClass()
					.getMethod("getInstalledCertificate", String.class)
					.invoke(securityPolicy, aliasName);
			// A second reflective step asks the returned object for its certificate. A null first
			// result throws here, and null is returned.
			x509Certificate = (X509Certificate) certObject.getClass()
					.getMethod("getCertificate").invoke(certObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return x509Certificate;
	}

	public List getCaCertificateNames() {
		List caCertificateNames = null;
		try {
			// A null result from the target passes through as null; only an exception becomes an
			// empty list.
			caCertificateNames = (List) securityPolicy.getClass()
					.getMethod("getInstalledCertificateNames", String.class)
					.invoke(securityPolicy, "CACERT_");
		} catch (Exception e) {
			e.printStackTrace();
			caCertificateNames = Collections.emptyList();
		}
		return caCertificateNames;
	}

	public boolean installCaCertificate(String aliasName, byte[] rawCertificate) {
		boolean isInstalled = false;
		try {
			// The trailing null is the password argument, which a .crt install does not supply.
			isInstalled = (Boolean) securityPolicy.getClass()
					.getMethod("installCertificate", String.class, byte[].class,
							String.class, String.class)
					.invoke(securityPolicy, ".crt", rawCertificate, aliasName, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInstalled;
	}

	public boolean installPkcs12Certificate(String aliasName, byte[] rawCertificate,
			String password) {
		boolean isInstalled = false;
		try {
			isInstalled = (Boolean) securityPolicy.getClass()
					.getMethod("installCertificate", String.class, byte[].class,
							String.class, String.class)
					.invoke(securityPolicy, ".p12", rawCertificate, aliasName, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInstalled;
	}

	public List getUserCertificateNames() {
		List userCert = null;
		try {
			userCert = (List) securityPolicy.getClass()
					.getMethod("getInstalledCertificateNames", String.class)
					.invoke(securityPolicy, "USRCERT_");
		} catch (Exception e) {
			e.printStackTrace();
			userCert = Collections.emptyList();
		}
		return userCert;
	}

	public boolean removeCaCertificate(String aliasName) {
		boolean isRemoved = false;
		try {
			// removeUserCertificate differs from this method only in passing USRCERT_.
			isRemoved = (Boolean) securityPolicy.getClass()
					.getMethod("removeCertificate", String.class, String.class)
					.invoke(securityPolicy, aliasName, "CACERT_");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRemoved;
	}

	public boolean removeUserCertificate(String aliasName) {
		boolean isRemoved = false;
		try {
			isRemoved = (Boolean) securityPolicy.getClass()
					.getMethod("removeCertificate", String.class, String.class)
					.invoke(securityPolicy, aliasName, "USRCERT_");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRemoved;
	}
}
