/*
 * Tests the static text helpers of AppInfo: strict and lenient number and boolean parsing,
 * splitting without empty entries, path and query handling, request value decoding, and UTC date
 * formatting. Each test states the expected output for a handful of edge inputs, so a change in
 * any helper's rule shows up here first.
 */
package com.wellelix.android.athena.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The parsing and splitting rules that config, request and plugin code rely on.
 */
public class AppInfoTest {

	/**
	 * fail throws AssertionError, which neither catch matches, so an accepted input fails the
	 * test; both strict parsers must reject the same text.
	 */
	private static void assertRejected(String text) {
		try {
			AppInfo.parseBoolean(text);
			fail("accepted " + text);
		} catch (IllegalArgumentException expected) {
		}
		try {
			AppInfo.parseInt(text);
			fail("accepted " + text);
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void parsesNumbersAndBooleans() {
		// Surrounding whitespace, including the newline, is trimmed before parsing.
		assertEquals(42, AppInfo.parseInt(" 42\n"));
		assertEquals(-2, AppInfo.toInt("-2"));
		assertEquals(86400L, AppInfo.toLong("86400"));
		// Booleans ignore case and surrounding spaces, and accept "1" and "0" as well as the
		// words.
		assertTrue(AppInfo.parseBoolean(" TRUE "));
		assertTrue(AppInfo.toBoolean("1"));
		assertFalse(AppInfo.parseBoolean("false"));
		assertFalse(AppInfo.parseBoolean("0"));
		assertRejected(null);
		assertRejected("");
		assertRejected("yes");
		// lenient forms fall back to the default
		assertEquals(1, AppInfo.parseInt(null, 1));
		assertEquals(0, AppInfo.parseIntOrDefault("12x", 0));
		assertEquals(7L, AppInfo.parseLong("", 7L));
		assertEquals(512L, AppInfo.parseLong("512", 7L));
		// Unrecognised text yields the default, yet a recognised "0" still wins over a true
		// default.
		assertTrue(AppInfo.parseBoolean("maybe", true));
		assertFalse(AppInfo.parseBoolean("0", true));
	}

	@Test
	public void splitsWithoutEmptyEntries() {
		assertArrayEquals(new String[] { "samsung", "wipe" }, AppInfo.split("samsung wipe"));
		// A "0" entry is kept; only empty entries are dropped.
		assertArrayEquals(new String[] { "0" }, AppInfo.split("0"));
		assertArrayEquals(new String[0], AppInfo.split(""));
		assertArrayEquals(new String[0], AppInfo.splitValues(null));
		// The doubled separator would produce an empty entry, which split leaves out.
		assertArrayEquals(new String[] { "Red", "Blue" }, AppInfo.split("Red||Blue", '|'));
		// Commas and newlines both separate, entries are trimmed, and the trailing comma adds
		// nothing.
		assertArrayEquals(new String[] { "http://a/*", "b", "30" }, AppInfo.splitList(" http://a/*, b\n30,"));
		// Only '/' splits a path, so the space stays inside one entry.
		assertArrayEquals(new String[] { "samsung wipe" }, AppInfo.splitPath("samsung wipe"));
		assertArrayEquals(new String[] { "policy", "pass", "PW" }, AppInfo.splitPath("policy//pass/PW/"));
	}

	@Test
	public void normalizesPaths() {
		assertEquals("/policy/soap/", AppInfo.normalizePath("/policy/soap/?x=1#top"));
		assertEquals("/web/index.html", AppInfo.getPath("//web/./a/../index.html"));
		// ".." above the root is clamped at "/" rather than kept.
		assertEquals("/etc/passwd", AppInfo.pathOf("/../../etc/passwd"));
		assertEquals("/", AppInfo.resourcePath("/apps/.."));
		assertEquals("/apps/", AppInfo.normalizePath("/apps/x/.."));
		assertEquals("sort=package&size=32", AppInfo.queryOf("/apps/?sort=package&size=32"));
		assertEquals("", AppInfo.queryOf("/apps/"));
	}

	@Test
	public void readsRequestValues() {
		// Form decoding turns '+' into a space and "%26" into '&'.
		assertEquals("a b&c", AppInfo.getParameter("reason=x&password=a+b%26c", "password"));
		// An absent or null query gives "" rather than null.
		assertEquals("", AppInfo.getParam("sort=package", "system"));
		assertEquals("", AppInfo.formValue("", "reason"));
		assertEquals("", AppInfo.getParam(null, "reason"));
		// "user:pa:ss" in base64
		assertArrayEquals(new String[] { "user", "pa:ss" }, AppInfo.parseCredentials("Basic dXNlcjpwYTpzcw=="));
		assertNull(AppInfo.parseCredentials(null));
		assertNull(AppInfo.parseCredentials("Bearer dXNlcjpwYXNz"));
		// Decoded credentials with no colon give null.
		assertNull(AppInfo.parseCredentials("Basic dXNlcg=="));
		// Token matching ignores case and ";q=" parameters, but x-gzip is a different token from
		// gzip.
		assertTrue(AppInfo.containsToken("deflate, GZIP;q=0.8", "gzip"));
		assertFalse(AppInfo.acceptsEncoding("x-gzip, identity", "gzip"));
		assertFalse(AppInfo.containsToken(null, "gzip"));
		assertEquals("urn:Policy/GetPolicyStatus", AppInfo.unquote(" \"urn:Policy/GetPolicyStatus\" "));
		assertNull(AppInfo.parseAction("\"\""));
		// Five characters are escaped; the newline passes through untouched.
		assertEquals("&lt;b&gt; &amp; &quot;x&quot; &#39;\n", AppInfo.escapeHtml("<b> & \"x\" '\n"));
		assertEquals("", AppInfo.sanitize(null));
	}

	@Test
	public void formatsDatesInUtc() {
		// 86400000 ms is one day and 3723000 ms is 3723 s, that is 1 h 2 min 3 s, giving 01:02:03
		// on 2 January.
		java.util.Date date = new java.util.Date(86400000L + 3723000L);
		assertEquals("1970-01-02T01:02:03Z", AppInfo.formatDate(date));
		assertEquals("Fri, 02 Jan 1970 01:02:03 GMT", AppInfo.formatHttpDate(date));
	}
}
