package com.wellelix.android.athena.core;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for "https.naive:" URLs: it accepts every certificate chain and names no accepted
 * issuers.
 */
final class TrustAllManager implements X509TrustManager
{
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) { }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) { }

  @Override
  public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

}
