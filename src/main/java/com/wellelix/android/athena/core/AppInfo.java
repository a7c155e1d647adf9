/*
 * Collects static helpers for parsing, request handling, formatting and device facts. Each lenient
 * parser catches the strict form's exception and returns a default. Every splitter routes through
 * one private StringTokenizer-based method, and the request helpers build on it to normalize paths
 * and to read query, header and Basic credential values. App and device values come from
 * PackageManager, Build, TelephonyManager, Settings, ConnectivityManager and NetworkInterface,
 * with nulls turned into "". The only state kept is on disk: getDeviceId may create and later
 * reread a small file found through getDataDir and getDataFile.
 */
package com.wellelix.android.athena.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.wellelix.android.athena.core.policy.DeviceAdmin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Static helpers shared by the engine and the plugins: parsing of config and request text,
 * formatting, and facts about the app and the device. Where several names do one job, one method
 * does the work and the others call it. Device facts are never null; "" stands for unknown.
 */
public final class AppInfo {

	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private AppInfo() {
	}

	// ---------------------- NUMBERS AND BOOLEANS ----------------------

	/**
	 * Strict decimal int of the trimmed text. Throws NumberFormatException for null, empty or bad text.
	 */
	public static int parseInt(String text) {
		// Integer.parseInt(null) throws NumberFormatException, so null fails the same way as bad
		// text. Trimming lets " 42 " give 42, but "4 2", "0x2A" and the out-of-range "2147483648"
		// still throw.
		return Integer.parseInt(text != null ? text.trim() : null);
	}

	/** Same as parseInt(String). */
	public static int parseInteger(String text) {
		return parseInt(text);
	}

	/** Same as parseInt(String). */
	public static int parseNumber(String text) {
		return parseInt(text);
	}

	/** Same as parseInt(String). */
	public static int toInt(String text) {
		return parseInt(text);
	}

	/**
	 * Strict decimal long of the trimmed text. Throws NumberFormatException for null, empty or bad text.
	 */
	public static long toLong(String text) {
		// Works the same as parseInt but over the long range, so "9223372036854775808" throws
		// rather than wrapping around.
		return Long.parseLong(text != null ? text.trim() : null);
	}

	/** Lenient parseInt: returns def for null, empty or bad text. */
	public static int parseInt(String text, int def) {
		try {
			// Reuses the strict parser so that trimming and range checks are identical, and
			// overflow also falls back to def.
			return parseInt(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Same as parseInt(String, int). */
	public static int parseIntOrDefault(String text, int def) {
		return parseInt(text, def);
	}

	/** Lenient toLong: returns def for null, empty or bad text. */
	public static long parseLong(String text, long def) {
		try {
			// Overflowing text such as "9223372036854775808" returns def as well.
			return toLong(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Strict boolean: "true" or "1" and "false" or "0", trimmed and ignoring case. Throws
	 * IllegalArgumentException for anything else, null included.
	 */
	public static boolean parseBoolean(String text) {
		// Null becomes "", which fails both tests below and reaches the throw; the message still
		// shows the original text.
		String value = (text != null) ? text.trim() : "";
		// The numeric forms are compared exactly after trimming, so " 1 " is true while "01",
		// "yes" and "on" all throw.
		if (value.equalsIgnoreCase("true") || value.equals("1")) return true;
		if (value.equalsIgnoreCase("false") || value.equals("0")) return false;
		throw new IllegalArgumentException("Invalid Boolean: " + text);
	}

	/** Same as parseBoolean(String). */
	public static boolean toBoolean(String text) {
		return parseBoolean(text);
	}

	/** Lenient parseBoolean: returns def for null or bad text. */
	public static boolean parseBoolean(String text, boolean def) {
		try {
			// Only the IllegalArgumentException raised by the strict form is caught, so null or
			// unrecognised text returns def.
			return parseBoolean(text);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	// ---------------------- LISTS ----------------------

	// Every splitter ends here: null gives [], and empty entries are dropped.
	private static String[] split(String text, String separators) {
		// StringTokenizer treats every character of separators as a delimiter and never yields
		// empty tokens. So "a,,b" split on "," gives ["a", "b"], and leading or trailing
		// separators disappear.
		StringTokenizer tokens = new StringTokenizer(text != null ? text : "", separators);
		// countTokens is read before any token is consumed, so the array has exactly the right
		// size.
		String[] parts = new String[tokens.countTokens()];
		for (int i = 0; i < parts.length; i++) parts[i] = tokens.nextToken();
		return parts;
	}

	/** Splits on whitespace: "samsung wipe" gives ["samsung", "wipe"]. */
	public static String[] split(String text) {
		return split(text, " \t\r\n\f");
	}

	/** Splits on the given character; entries are not trimmed. */
	public static String[] split(String text, char separator) {
		// Only the one character separates entries, so "gzip, br" on ',' gives ["gzip", " br"];
		// containsToken trims each part for this reason.
		return split(text, String.valueOf(separator));
	}

	/** Splits a list of ids, patterns or numbers on commas and whitespace (never on '/'). */
	public static String[] splitList(String text) {
		// Commas and whitespace are mixed freely, so "1, 2 3" gives ["1", "2", "3"].
		return split(text, ", \t\r\n\f");
	}

	/** Same as splitList; null gives []. */
	public static String[] splitValues(String text) {
		return splitList(text);
	}

	/** Splits a path on '/': "policy/pass/PW" gives ["policy", "pass", "PW"]. */
	public static String[] splitPath(String text) {
		// Repeated, leading and trailing slashes give no empty entries, so "//a/b/" gives ["a",
		// "b"]; normalizePath relies on this to collapse "//".
		return split(text, "/");
	}

	// ---------------------- HTTP AND REQUESTS ----------------------

	/**
	 * Path part of a request resource: drops the query and fragment, collapses "//", resolves "."
	 * and ".." without climbing above "/", and keeps the leading and a trailing '/'.
	 */
	public static String normalizePath(String resource) {
		// A split limit of 2 cuts at the first '?' or '#'. For "?x" the first element is "", which
		// normalizes to "/". A null resource throws NullPointerException.
		String path = resource.split("[?#]", 2)[0];
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : splitPath(path)) {
			if (part.equals("..")) {
				// ".." at the root is dropped silently, so "/../a" gives "/a".
				if (!parts.isEmpty()) parts.remove(parts.size() - 1);
			} else if (!part.equals(".")) {
				parts.add(part);
			}
		}
		StringBuilder result = new StringBuilder();
		for (String part : parts) result.append('/').append(part);
		// Restores the trailing slash when the raw path ended in a directory form. For example,
		// "/a/./b/.." splits to [a, ., b, ..], keeps [a], builds "/a" and, because it ends in
		// "/..", returns "/a/". An empty part list gives "/".
		if (result.length() == 0 || path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..")) result.append('/');
		return result.toString();
	}

	/** Same as normalizePath. */
	public static String getPath(String resource) {
		return normalizePath(resource);
	}

	/** Same as normalizePath. */
	public static String pathOf(String resource) {
		return normalizePath(resource);
	}

	/** Same as normalizePath. */
	public static String resourcePath(String resource) {
		return normalizePath(resource);
	}

	/** Text after the first '?' of a resource, or "". */
	public static String queryOf(String resource) {
		// The fragment is not removed here, so "/x?a=1#f" gives "a=1#f". A null resource throws
		// NullPointerException.
		int index = resource.indexOf('?');
		return (index < 0) ? "" : resource.substring(index + 1);
	}

	/**
	 * URL-decoded value of name in a query string or form body ('+' is a space, %XX is UTF-8), or
	 * "" when it is absent. The text may be null or "".
	 */
	public static String getParameter(String body, String name) {
		// Empty pairs are skipped, and the first pair whose raw, undecoded name equals name wins.
		// So "a=1&a=2" gives "1", and an encoded name such as "a%20b" matches only that exact
		// text. A pair without '=' never matches.
		for (String pair : split(body, '&')) {
			int index = pair.indexOf('=');
			if (index >= 0 && pair.substring(0, index).equals(name)) {
				try {
					// URLDecoder turns '+' into a space and throws IllegalArgumentException on a
					// malformed escape such as "%G1"; that exception is not caught here.
					return URLDecoder.decode(pair.substring(index + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Java requires every platform to support UTF-8, so this branch is only a
					// wrapper for the checked exception.
					throw new IllegalStateException(e);
				}
			}
		}
		return "";
	}

	/** Same as getParameter. */
	public static String getParam(String query, String name) {
		return getParameter(query, name);
	}

	/** Same as getParameter. */
	public static String formValue(String body, String name) {
		return getParameter(body, name);
	}

	/**
	 * True when the comma-separated header lists token, ignoring case and any ";q=" part. False for
	 * a null header.
	 */
	public static boolean containsToken(String header, String token) {
		// Each entry is cut at its first ';' and then trimmed, so "gzip;q=0.8, deflate" matches
		// both "GZIP" and "deflate". The weight is never read, so an entry with ";q=0" still
		// counts as listed.
		for (String part : split(header, ',')) {
			int index = part.indexOf(';');
			if ((index < 0 ? part : part.substring(0, index)).trim().equalsIgnoreCase(token)) return true;
		}
		return false;
	}

	/** Same as containsToken. */
	public static boolean acceptsEncoding(String header, String token) {
		return containsToken(header, token);
	}

	/** Trims and removes one pair of surrounding double quotes; null stays null. */
	public static String unquote(String text) {
		if (text == null) return null;
		text = text.trim();
		// The length > 1 test keeps a lone '"' from counting as both the opening and the closing
		// quote. Only one pair is stripped, so "\"\"" becomes "".
		return (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) ? text.substring(1, text.length() - 1) : text;
	}

	/** unquote of a SOAPAction header, but null when the header is missing or empty. */
	public static String parseAction(String header) {
		String action = unquote(header);
		// A missing header, an empty one and a pair of quotes with nothing inside all give null.
		return (action == null || action.length() == 0) ? null : action;
	}

	/**
	 * {user, password} of an HTTP Basic Authorization header, or null for a null header, another
	 * scheme or a malformed value.
	 */
	public static String[] parseCredentials(String header) {
		// regionMatches with ignoreCase accepts "basic " or "BASIC "; the scheme and its space
		// take the first 6 characters.
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		try {
			// Base64.decode throws IllegalArgumentException on bad input, and the catch below
			// turns that into null.
			String text = new String(Base64.decode(header.substring(6).trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
			int index = text.indexOf(':');
			// Splits at the first ':' so the password may itself contain colons: "user:a:b" gives
			// {"user", "a:b"}.
			return (index < 0) ? null : new String[] { text.substring(0, index), text.substring(index + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** True when the supplied password equals the stored one; false when the stored one is null. */
	public static boolean matchesCredential(String stored, String supplied) {
		// Comparison is exact and case-sensitive; a null supplied value against a non-null stored
		// one gives false.
		return stored != null && stored.equals(supplied);
	}

	/** URL-encodes text as UTF-8. */
	public static String urlEncode(String text) {
		try {
			// URLEncoder writes a space as '+', which getParameter decodes back to a space. Null
			// text throws NullPointerException.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the stream to its end; throws IOException when it holds more than max bytes. */
	public static byte[] readStream(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks and leaves the stream open for the caller to close.
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) >= 0; ) {
			// The limit is checked before each chunk is stored, so exactly max bytes pass and max
			// + 1 fail. With max 10 and chunks of 8 and 3, the second chunk throws.
			if (out.size() + count > max) throw new IOException("Stream Too Large: " + max);
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/** Hostname verifier for "https.naive:" URLs. */
	public static HostnameVerifier getNaiveHostnameVerifier() {
		return new AllowAllHostnameVerifier();
	}

	/** TLS socket factory for "https.naive:" URLs. */
	public static SSLSocketFactory getNaiveSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllManager() }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------- FORMATTING ----------------------

	/** Escapes &amp; &lt; &gt; " and ' for HTML; line breaks stay. Null gives "". */
	public static String escapeHtml(String text) {
		if (text == null) return "";
		// '&' must be replaced first; otherwise the "&lt;" just produced would become "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Same as escapeHtml. */
	public static String escape(String text) {
		return escapeHtml(text);
	}

	/** Same as escapeHtml. */
	public static String sanitize(String text) {
		return escapeHtml(text);
	}

	/** RFC 1123 date in GMT for HTTP headers: "Thu, 01 Jan 1970 00:00:00 GMT". */
	public static String formatHttpDate(Date date) {
		// A new SimpleDateFormat is built per call because instances are not thread-safe.
		// Locale.US keeps day and month names in English whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/** xsd:dateTime in UTC: "1970-01-01T00:00:00Z". */
	public static String formatDate(Date date) {
		// The 'Z' is a literal and is only correct because the zone is set to UTC on the next
		// line.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** Same as formatDate. */
	public static String formatTimestamp(Date date) {
		return formatDate(date);
	}

	/** Readable duration such as "1 day 2 hours 5 minutes"; under a second gives "0 seconds". */
	public static String formatDuration(long millis) {
		// Units run from largest to smallest; each takes its whole count and passes on the
		// remainder.
		long[] units = { 86400000L, 3600000L, 60000L, 1000L };
		String[] names = { "day", "hour", "minute", "second" };
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < units.length; i++) {
			long count = millis / units[i];
			millis %= units[i];
			// Zero counts are skipped and plural "s" is added. For example, 93784000 gives "1 day
			// 2 hours 3 minutes 4 seconds". Leftover milliseconds are dropped, and a negative
			// input leaves no positive count, so it also ends as "0 seconds".
			if (count > 0) result.append(result.length() > 0 ? " " : "").append(count).append(' ').append(names[i]).append(count == 1 ? "" : "s");
		}
		return (result.length() > 0) ? result.toString() : "0 seconds";
	}

	/** Byte count given as text, shown as "512 B" or "12.3 KB"; a negative or bad count gives "Unknown". */
	public static String formatSize(String bytes) {
		// The -1 default folds null and bad text into the negative case.
		long size = parseLong(bytes, -1L);
		if (size < 0) return "Unknown";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = -1;
		// unit stays -1 below 1024, which gives a plain byte count, and the loop stops at TB. For
		// example, 12595 gives 12.2998 KB, shown as "12.3 KB", and 1048576 gives "1.0 MB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit < 0) ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** Lowercase hex of the bytes. */
	public static String toHexString(byte[] data) {
		StringBuilder result = new StringBuilder(data.length * 2);
		// Each byte yields two digits, high nibble first. Masking with 15 removes the sign
		// extension of negative bytes, so (byte) -1 gives "ff".
		for (byte b : data) result.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return result.toString();
	}

	// ---------------------- APP, DEVICE AND NETWORK ----------------------

	/** Application label. */
	public static String getAppName(Context context) {
		// loadLabel returns a CharSequence, which may be a localized label or the package name.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Package name of the app. */
	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}

	/** versionName of the app, or "". */
	public static String getAppVersion(Context context) {
		try {
			// versionName can be null, so it maps to "". The checked NameNotFoundException for the
			// app's own package also gives "".
			return Objects.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Same as getAppVersion. */
	public static String getVersion(Context context) {
		return getAppVersion(context);
	}

	/** Same as getAppVersion. */
	public static String getVersionName(Context context) {
		return getAppVersion(context);
	}

	/** SHA-1 digests (lowercase hex) of the app's signing certificates, joined by ','; or "". */
	public static String getAppSigners(Context context) {
		StringBuilder result = new StringBuilder();
		try {
			// GET_SIGNATURES asks PackageManager to fill in signatures, which is checked for null
			// before the loop.
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					if (result.length() > 0) result.append(',');
					// A fresh SHA-1 digest is made per certificate and each gives 40 hex
					// characters, so two signers produce 81 characters including the comma.
					result.append(toHexString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())));
				}
			}
		} catch (PackageManager.NameNotFoundException | GeneralSecurityException e) {
			// Any failure discards the partial output.
			return "";
		}
		return result.toString();
	}

	/**
	 * Telephony device id when the app may read it, else ANDROID_ID, else an id generated once and
	 * kept in getDataFile.
	 */
	public static String getDeviceId(Context context) {
		String id = "";
		try {
			// A missing permission raises SecurityException, which leaves id as "", and a null
			// device id also becomes "".
			id = Objects.toString(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(), "");
		} catch (SecurityException e) {
			// API 29 and later refuse the device id to ordinary apps.
		}
		// ANDROID_ID is consulted only when the telephony id is empty, and the file only when both
		// are empty.
		if (id.length() == 0) id = getAndroidId(context);
		if (id.length() > 0) return id;
		File file = getDataFile(context);
		try (InputStream in = new FileInputStream(file)) {
			// At most 256 bytes are read; a larger file makes readStream throw, which counts the
			// same as no file.
			id = new String(readStream(in, 256), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			// no id kept yet
		}
		if (id.length() == 0) {
			// A random UUID is stored so that later calls return the same value. If the write
			// fails, every call makes a new one.
			id = UUID.randomUUID().toString();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(id.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// the id lasts for this call only
			}
		}
		return id;
	}

	/** Settings.Secure.ANDROID_ID, or "". */
	public static String getAndroidId(Context context) {
		// Settings.Secure.getString can return null, which maps to "".
		return Objects.toString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
	}

	/** Line 1 phone number, or "" when unknown or not permitted. */
	public static String getDevicePhone(Context context) {
		try {
			// getLine1Number may return null when the SIM holds no number.
			return Objects.toString(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number(), "");
		} catch (SecurityException e) {
			return "";
		}
	}

	/** Build.SERIAL. */
	public static String getDeviceSerial() {
		// Build.SERIAL and the other Build fields below are read once per call and never cached
		// here.
		return Objects.toString(Build.SERIAL, "");
	}

	/** Same as getDeviceSerial. */
	public static String getSerialNumber() {
		return getDeviceSerial();
	}

	/** Build.CPU_ABI. */
	public static String getDeviceCpu() {
		return Objects.toString(Build.CPU_ABI, "");
	}

	/** Build.DISPLAY. */
	public static String getDeviceBuild() {
		return Objects.toString(Build.DISPLAY, "");
	}

	/** API level, as text. */
	public static String getDeviceLevel() {
		// Converted to text so that every device fact shares the same String form.
		return Integer.toString(Build.VERSION.SDK_INT);
	}

	/** Build.MANUFACTURER. */
	public static String getDeviceMaker() {
		return Objects.toString(Build.MANUFACTURER, "");
	}

	/** Build.MODEL. */
	public static String getDeviceModel() {
		return Objects.toString(Build.MODEL, "");
	}

	/** Build.VERSION.RELEASE. */
	public static String getDeviceVersion() {
		return Objects.toString(Build.VERSION.RELEASE, "");
	}

	/** Bitmask of what the device offers: 1 = push (isPushSupported), 2 = QR scan (isScanSupported). */
	public static int getDeviceFlags(Context context) {
		// For example, push without a camera gives 1, a camera without push gives 2, and both give
		// 3.
		return (isPushSupported(context) ? 1 : 0) | (isScanSupported(context) ? 2 : 0);
	}

	/** Samsung enterprise SDK version, or "" when that API is not available. */
	public static String getManagementApi(Context context) {
		// A new DeviceAdmin is built on each call; the returned text comes entirely from that
		// class.
		return new DeviceAdmin(context).getEnterpriseSdkVersion();
	}

	/** Non-loopback IP addresses of the device, joined by ','; or "". */
	public static String getInetAddresses() {
		StringBuilder result = new StringBuilder();
		try {
			// Collections.list copies each Enumeration into a list so it can be used in a for-each
			// loop.
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					// IPv4 and IPv6 addresses are both kept, in interface order; only loopback
					// addresses are skipped.
					if (!address.isLoopbackAddress()) result.append(result.length() > 0 ? "," : "").append(address.getHostAddress());
				}
			}
		} catch (SocketException e) {
			// no interfaces
		}
		return result.toString();
	}

	/** Text that changes with the network: the device's addresses (getInetAddresses). */
	public static String getNetworkState() {
		// Callers can compare two results to see whether the address set has changed.
		return getInetAddresses();
	}

	/** Type name of the active network ("WIFI", "MOBILE"), or "". */
	public static String getNetworkType(Context context) {
		// getActiveNetworkInfo returns null when no network is active, which gives "".
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) ? Objects.toString(info.getTypeName(), "") : "";
	}

	/** True when the device has a camera for QR scanning. */
	public static boolean isScanSupported(Context context) {
		// FEATURE_CAMERA_ANY is true for a front or back camera alike.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/** True when the Google services framework, which cloud push needs, is installed. */
	public static boolean isPushSupported(Context context) {
		try {
			// Only presence matters. Flags 0 asks for no extra data, and NameNotFoundException
			// means the package is absent.
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Private directory for the app's caches: context.getDir("data", MODE_PRIVATE). */
	public static File getDataDir(Context context) {
		// getDir creates the directory if it is missing; on disk Android prefixes its name with
		// "app_".
		return context.getDir("data", Context.MODE_PRIVATE);
	}

	/** The AppInfo data file in getDataDir, which keeps a generated device id. */
	public static File getDataFile(Context context) {
		// Only getDeviceId writes this file, and it writes it only after every other id source
		// came back empty.
		return new File(getDataDir(context), "appinfo");
	}

}
