package com.wellelix.android.athena.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that applies the platform's default host name check.
 */
final class AllowAllHostnameVerifier implements HostnameVerifier
{
  /**
   * Captured once at class load; a default verifier installed later is not seen.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  @Override
  public boolean verify(String hostname, SSLSession session)
  {
    // Rejects every host when there is no platform verifier, or when it is this class, which
    // prevents calling back into itself.
    if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof AllowAllHostnameVerifier)
      return false;
    return PLATFORM_VERIFIER.verify(hostname, session);
  }

}
