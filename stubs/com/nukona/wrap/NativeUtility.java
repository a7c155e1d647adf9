/*
 * Replaces a native helper that can't be had, on BouncyCastle: it verifies a PKCS#7 SignedData
 * given as PEM text, checks that each signer's certificate chains to one of the given CA
 * certificates, and returns the signed content.
 */
package com.nukona.wrap;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeUtility {

    private static final String BEGIN = "-----BEGIN PKCS7-----";
    private static final String END = "-----END PKCS7-----";

    /**
     * @param pkcs7 the SignedData in PEM form: the markers whole, base64 lines between them
     * @param caChain the PEM CA certificates the signers must chain to
     * @return the signed content as UTF-8 text, or null when the message does not verify
     */
    public static String pkcs7Verify(String pkcs7, String caChain) {
        try {
            int start = pkcs7.indexOf(BEGIN);
            int end = pkcs7.indexOf(END);
            if (caChain == null || start < 0 || end < start) return null;
            CMSSignedData signed = new CMSSignedData(Base64.decode(pkcs7.substring(start + BEGIN.length(), end).replaceAll("\\s", "")));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            List<Certificate> pool = new ArrayList<Certificate>();
            for (Certificate ca : factory.generateCertificates(new ByteArrayInputStream(caChain.getBytes(StandardCharsets.US_ASCII)))) {
                anchors.add(new TrustAnchor((X509Certificate)ca, null));
                pool.add(ca);
            }
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            for (X509CertificateHolder holder : signed.getCertificates().getMatches(null)) pool.add(converter.getCertificate(holder));
            CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool));
            BouncyCastleProvider provider = new BouncyCastleProvider();
            if (signed.getSignerInfos().size() == 0 || signed.getSignedContent() == null) return null;
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                // The signer's certificate is taken from the message; it must carry the signature
                // and chain to an anchor (the builder throws when it does not).
                X509CertificateHolder holder = (X509CertificateHolder)signed.getCertificates().getMatches(signer.getSID()).iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(holder))) return null;
                X509CertSelector target = new X509CertSelector();
                target.setCertificate(converter.getCertificate(holder));
                PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
                parameters.setRevocationEnabled(false);
                parameters.addCertStore(store);
                CertPathBuilder.getInstance("PKIX").build(parameters);
            }
            return new String((byte[])signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
