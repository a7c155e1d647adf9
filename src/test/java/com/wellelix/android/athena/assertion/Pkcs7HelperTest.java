/*
 * Tests that Pkcs7Helper.verifyPkcs7 returns the signed content only when a CMS message both
 * matches its signature and chains to a given CA. A self-signed EC CA is made per test, signer
 * certificates are issued under it by certificate, and sign wraps content in an attached CMS
 * message returned as base64. Each case passes that base64 through AssertionHelper.wrapPkcs7 with
 * a width of 64 before verifying against the CA as PEM.
 */
package com.wellelix.android.athena.assertion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The entitlement's PKCS#7 check as AssertionHelper makes it: the base64 wrapped by wrapPkcs7,
 * verified by Pkcs7Helper against a PEM CA chain.
 */
@RunWith(RobolectricTestRunner.class)
public class Pkcs7HelperTest {

  /**
   * A fresh 256-bit EC pair on every call, so no two signers or CAs share a key.
   */
  private static KeyPair keys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  /**
   * Validity runs from one minute before now to one hour after, so clock skew between building and
   * verifying does not expire the certificate; basicConstraints is critical and carries the ca
   * flag.
   */
  private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca) throws Exception {
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), key);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
  }

  /** The content signed by a new key whose certificate the CA key issues, as bare base64. */
  private static String sign(String content, PrivateKey caKey) throws Exception {
    KeyPair signer = keys();
    X509Certificate certificate = certificate("CN=Signer", signer.getPublic(), "CN=Test CA", caKey, false);
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate()), certificate));
    generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
    // The true argument encapsulates the content in the message, which is what lets verifyPkcs7
    // return it rather than only check it.
    return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
  }

  @Test
  public void onlyContentSignedUnderTheCaVerifies() throws Exception {
    KeyPair ca = keys();
    // The CA alone forms the chain; the MIME encoder breaks its base64 into lines of 76
    // characters.
    String chain = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
        certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), true).getEncoded()) + "\n-----END CERTIFICATE-----\n";
    String content = "{\"Entity\":\"Debug\",\"AllowedAgents\":[\"org.example.agent\"],\"Appid\":\"com.wellelix.android.athena\"}";
    String signed = sign(content, ca.getPrivate());
    assertEquals(content, Pkcs7Helper.verifyPkcs7(AssertionHelper.wrapPkcs7(signed, 64), chain));
    // The same message with "Debug" changed in its content.
    byte[] tampered = new String(Base64.getDecoder().decode(signed), StandardCharsets.ISO_8859_1).replace("Debug", "Admin").getBytes(StandardCharsets.ISO_8859_1);
    assertNull(Pkcs7Helper.verifyPkcs7(AssertionHelper.wrapPkcs7(Base64.getEncoder().encodeToString(tampered), 64), chain));
    // A CA of the same name with another key issued this signer's certificate.
    assertNull(Pkcs7Helper.verifyPkcs7(AssertionHelper.wrapPkcs7(sign(content, keys().getPrivate()), 64), chain));
    // A length at which a break every 76 characters would fall inside the END marker.
    String padded;
    String pem;
    int n = 0;
    // n is used before it is incremented, so the first try has no padding; each try signs anew
    // with a new signer key.
    do {
      padded = content + "x".repeat(n++);
      pem = AssertionHelper.wrapPkcs7(sign(padded, ca.getPrivate()), 64);
    } while (pem.length() % 76 < 2 || pem.length() % 76 > 19);
    // The padded text, not the original content, is what must come back.
    assertEquals(padded, Pkcs7Helper.verifyPkcs7(pem, chain));
  }
}
