package com.wellelix.android.athena.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks certificates against the platform's default trust store.
 */
final class TrustAllManager implements X509TrustManager
{
  private static X509TrustManager platformManager = null;

  /**
   * Created lazily under the class lock. Initializing with a null KeyStore selects the platform's
   * default trust store, and the first X509TrustManager found is used.
   */
  private static synchronized X509TrustManager platform() throws CertificateException
  {
    if (platformManager == null) {
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
          if (tm instanceof X509TrustManager) {
            platformManager = (X509TrustManager) tm;
            break;
          }
        }
      }
      catch (GeneralSecurityException e) {
        // A failure leaves platformManager null, so the next call tries again.
        throw new CertificateException(e);
      }
      // Reached when the factory returns no X509TrustManager; the failure is reported as a
      // CertificateException.
      if (platformManager == null)
        throw new CertificateException("No X509TrustManager available");
    }
    return platformManager;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { platform().checkClientTrusted(chain, authType); }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { platform().checkServerTrusted(chain, authType); }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    try {
      return platform().getAcceptedIssuers();
    }
    catch (CertificateException e) {
      // getAcceptedIssuers cannot throw a CertificateException, so a lookup failure yields an
      // empty array instead.
      return new X509Certificate[0];
    }
  }

}
