/*
 * Stores an enrollment flag and a customer name in the private shared-preferences file
 * "agent_pref", using static helpers that each open that file through the Context they are given.
 * The setters use commit, so the value is written before they return. Values that were never set
 * read back as false and null. Nothing is cached, so every call goes through the Context.
 */
package com.wellelix.android.athena.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AgentPrefs {
	private static String prefsName = "agent_pref";
	private static String enrolledKey = "ENROLLED_FROM_ADA";
	private static String customerKey = "CUSTOMER_NAME";

	public static void setCustomerName(Context context, String name) {
		SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE).edit();
		prefEdit.putString(customerKey, name);
		prefEdit.commit();
	}

	public static void setEnrolled(Context context, boolean enrolled) {
		SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE).edit();
		prefEdit.putBoolean(enrolledKey, enrolled);
		prefEdit.commit();
	}

	public static boolean isEnrolled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

		return prefs.getBoolean(enrolledKey, false);
	}

	public static String getCustomerName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

		return prefs.getString(customerKey, null);
	}
}
