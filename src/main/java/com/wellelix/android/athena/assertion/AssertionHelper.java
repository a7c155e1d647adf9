/*
 * Reads a signed entitlement assertion and a CA certificate chain from the app's assets and caches
 * both in static fields. An assertion is checked by wrapping its unwrapped PKCS#7 body as PEM,
 * verifying it against the chain through Pkcs7Helper, and reading JSON fields from the signed
 * content. verifyAssertion accepts only when "Appid" equals the given package name and, for a
 * "Debug" entity, the agent appears in "AllowedAgents".
 */
package com.wellelix.android.athena.assertion;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the entitlement assertion and the CA chain from the application assets
 * and checks assertions against them.
 */
public class AssertionHelper {
  /**
   * Set before verification runs, so once the asset has been read, later calls return this text
   * even if verification threw on the first call.
   */
  public static String assertionText = null;
  public static String caChainText = null;
  public static JSONObject assertionJson = null;
  
  public static String loadAssertion(Context context) {
    if (assertionText != null) {
      return assertionText;
    }
    String result = null;
    InputStream is = null;
    try {
      is = context.getAssets().open("entitlement.assertion");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder builder = new StringBuilder();
      String block;
      while ((block = reader.readLine()) != null) {
        // readLine drops line breaks, so the asset becomes one unbroken string that wrapPkcs7
        // splits again.
        builder.append(block);
      }
      assertionText = builder.toString();
      
      String extractData = Pkcs7Helper.verifyPkcs7(wrapPkcs7(assertionText, 64),
    		  loadCaChain(context));
    	
      // With a null default, assertionJson stays null when the signed content cannot be parsed as
      // JSON.
      assertionJson = Pkcs7Helper.parseJson(extractData, null);
      result = assertionText;
    } catch (Exception e) {
      // swallow; the result stays null
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    return result;
  }

  /**
   * Example with 130 characters and cols 64: lines of 64, 64 and 2 characters, the last followed
   * by the END marker's leading newline. Empty data gives only the header, a blank line and the
   * footer.
   */
  public static String wrapPkcs7(String data, int cols) {
    StringBuilder wrapped = new StringBuilder((int) (data.length() * 1.5));
    wrapped.append("-----BEGIN PKCS7-----\n");
    for (int i = 0, len = data.length(); i < len; i += cols) {
      if (i + cols < len) {
        wrapped.append(data.substring(i, i + cols));
        wrapped.append('\n');
      } else {
        wrapped.append(data.substring(i));
      }
    }
    wrapped.append("\n-----END PKCS7-----\n");
    return wrapped.toString();
  }
  
		public static boolean verifyAssertion(Context context, String agent, String packageName,
				String assertion) {
		if (assertion == null) {
			return false;
		}
		String extractData = Pkcs7Helper.verifyPkcs7(
				wrapPkcs7(assertion, 64), loadCaChain(context));
		if (!TextUtils.isEmpty(extractData)) {
			try {
				JSONObject json = new JSONObject(extractData);
				String entity = json.getString("Entity");
				Log.e("AssertionHelper", "Entity: " + entity);

				// A missing "AllowedAgents" array throws JSONException, which is caught below and
				// yields false.
				if (entity.equals("Debug")) {
					JSONArray debugJSONArray = json.getJSONArray("AllowedAgents");
	        		boolean adaExisted = false;
	                for (int i = 0; i < debugJSONArray.length(); i++) {
	                    Log.e("AssertionHelper", "agent_packbund: " + debugJSONArray.getString(i));
	                    if (debugJSONArray.getString(i).equals(agent)) {
	                    	adaExisted = true;
	                    }
	                }
	                Log.e("AssertionHelper", "adaExisted: " + adaExisted);
	                if (!adaExisted) return false;
				}

				// A missing "Appid" also ends in the catch and returns false.
				String requester = json.getString("Appid");
				System.out.println("**** Requester = " + requester + " ;pkg name = " + packageName);
				Log.e("AssertionHelper", "requester: " + requester);
				Log.e("AssertionHelper", "packageName: " + packageName);
				return requester.equals(packageName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

/**
 * Returns null if the asset cannot be read; nothing is cached then, so the next call tries again.
 */
public static String loadCaChain(Context context) {
    if (caChainText != null) {
      return caChainText;
    }
    InputStream is = null;
    try {
      is = context.getAssets().open("assertion_ca_chain.crt");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder builder = new StringBuilder();
      String block;
      while ((block = reader.readLine()) != null) {
        // Line breaks are kept here, unlike in loadAssertion, so the chain keeps its PEM layout.
        builder.append(block + '\n');
      }
      caChainText = builder.toString();
    } catch (Exception e) {
      // swallow
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    return caChainText;
  }
}
