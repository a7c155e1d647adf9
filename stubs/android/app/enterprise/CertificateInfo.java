/*
 * Plain stand-in for the device vendor's enterprise API: one installed certificate, as
 * SecurityPolicy.getInstalledCertificate returns it.
 */
package android.app.enterprise;

import java.security.cert.Certificate;

public class CertificateInfo {
	private final Certificate certificate;

	CertificateInfo(Certificate certificate) {
		this.certificate = certificate;
	}

	public Certificate getCertificate() {
		return certificate;
	}
}
