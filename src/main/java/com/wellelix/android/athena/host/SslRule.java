/*
 * Pairs an SSLSocketFactory with wildcard URL patterns. applyTo installs the factory on an HTTPS
 * connection when any pattern matches the URL and returns whether it did, which
 * HttpConnectionFactory uses to stop at the first matching rule.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.WildcardMatcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

// SSL Socket Factory Rule:
/*package*/ class SslRule
{
// Private Variables:
	private SSLSocketFactory socketFactory = null;
	private String[] patterns = null;
	
// Constructor:
	public SslRule(SSLSocketFactory socketFactory, String patternList)
	{
		this.socketFactory = socketFactory;
		this.patterns = AppInfo.splitList(patternList);
	}
	
// Apply SSL Rule:
	public boolean applyTo(String url, HttpsURLConnection con)
	{
		boolean ok = false;
		for (String pattern : patterns)
		{
			if (WildcardMatcher.matches(url, pattern))
			{
				con.setSSLSocketFactory(socketFactory);
				ok = true;
				break;
			}
		}
		return ok;
	}
}
