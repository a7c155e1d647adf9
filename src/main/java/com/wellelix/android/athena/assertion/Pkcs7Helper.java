package com.wellelix.android.athena.assertion;

import android.text.TextUtils;

import com.nukona.wrap.NativeUtility;

import org.json.JSONObject;

public class Pkcs7Helper {
	  public static long millisPerSecond = 1000;
	  public static int secondsPerMinute = 60;
	  public static int secondsPerHour = secondsPerMinute * 60;
	  /**
	   * 60 * 60 * 24 = 86400 seconds per day.
	   */
	  public static int secondsPerDay = secondsPerHour * 24;

	  private static int cachedCode = -1;
	  private static long cachedTime = -1;

	/**
	 * Inserts a line break after every 76 characters.
	 * 
	 * @param text Text to be wrapped, or <code>null</code> or empty for no action
	 * @return Wrapped data, or <code>null</code> if input was <code>null</code> or empty
	 */
	public static String wrapLines(String text) {
		String out = null;

		if (TextUtils.isEmpty(text) == false) {
			StringBuilder formattedData = new StringBuilder( (int) (text.length() * 1.5) );

			// Example with 200 characters: lines of 76, 76 and 48, with no trailing newline after
			// the last.
			for (int i = 0, len = text.length(); i < len; i += 76) {
				if (i + 76 < len) {
					formattedData.append( text.substring(i, i + 76) );
					formattedData.append('\n');
				}
				else {
					formattedData.append( text.substring(i) );
				}
			}

			out = formattedData.toString();
		}

		return out;
	}

	/**
	 * Will verify the signature of an input PKCS#7 message, then extract and
	 * return the signed data.
	 * 
	 * @param msg Message in PKCS format
	 * @param ca_chain String containing all the certificates in the trust chain
	 * @return Extracted data, or <code>null</code> if the message was <code>null</code> or empty
	 */
	public static String verifyPkcs7(String msg, String ca_chain) {
		// msg is already PEM (AssertionHelper.wrapPkcs7), so it is not wrapped again.
		String out = TextUtils.isEmpty(msg) ? null : msg;

		// Null or empty input returns here without calling into NativeUtility.
		if (out == null)
			return null;
		
		// ca_chain is passed on exactly as given, including null when loadCaChain could not read
		// the asset.
		String data = NativeUtility.pkcs7Verify(out, ca_chain);
		return data;
	}
	
	/**
	 * Parses the text as a JSON object, returning the default value if it
	 * cannot be parsed.
	 */
	public static JSONObject parseJson(String json, JSONObject defValue) {
		// Every Exception is caught, so any parse failure, including one caused by null input,
		// returns defValue.
		JSONObject jsonObj = defValue;
		try {
			jsonObj = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
}
