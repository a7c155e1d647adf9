/*
 * Sets one fixed HTTP request header on connections whose URL matches any of the rule's wildcard
 * patterns. A null name or value becomes an empty string. applyTo stops at the first matching
 * pattern, so a rule sets its header at most once, and it returns whether the header was applied.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.WildcardMatcher;

import java.net.HttpURLConnection;

// Custom HTTP Header Rule:
/*package*/ class HeaderRule
{
// Private Variables:
	private String headerName = null;
	private String headerValue = null;
	private String[] patterns = null;
	
// Constructor:
	public HeaderRule(String headerName, String headerValue, String patternList)
	{
		this.headerName = (headerName != null) ? headerName : "";
		this.headerValue = (headerValue != null) ? headerValue : "";
		this.patterns = AppInfo.splitList(patternList);
	}
	
// Apply Header Rule:
	public boolean applyTo(String url, HttpURLConnection con)
	{
		boolean ok = false;
		for (String pattern : patterns)
		{
			if (WildcardMatcher.matches(url, pattern))
			{
				con.setRequestProperty(headerName, headerValue);
				ok = true;
				break;
			}
		}
		return ok;
	}
}
