package com.wellelix.android.athena.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier for "https.naive:" URLs: it accepts every host name.
 */
final class AllowAllHostnameVerifier implements HostnameVerifier
{
  @Override
  public boolean verify(String hostname, SSLSession session)
  {
    return true;
  }

}
