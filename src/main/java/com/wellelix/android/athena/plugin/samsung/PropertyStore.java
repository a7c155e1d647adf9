/*
 * Keeps one shared handle to the writable database opened through SamsungDbHelper. It offers
 * name/value access to its properties table, plus raw query and execute passthroughs. Every
 * instance method is synchronized on the single instance, so calls from different threads run one
 * at a time.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelix.android.athena.core.WildcardMatcher;

import java.util.LinkedHashSet;
import java.util.Set;

class PropertyStore {

	private static PropertyStore instance = null;

	private SQLiteDatabase database = null;

	private PropertyStore(final Context context) {
		if (context == null) {
			throw new NullPointerException();
		}

		// Using the application context keeps this long-lived singleton from holding on to a
		// shorter-lived context.
		final Context ctx = context.getApplicationContext();
		final SamsungDbHelper dbHelper = new SamsungDbHelper(ctx);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Only the first caller's context is used; once the instance exists, later contexts are
	 * ignored.
	 */
	public static synchronized PropertyStore getInstance(final Context context) {
		if (instance == null) {
			instance = new PropertyStore(context);
		}
		return instance;
	}

	/**
	 * The returned cursor is left open, and the caller must close it.
	 */
	public synchronized Cursor query(final String sql) {
		return database.rawQuery(sql, null);
	}

	public synchronized Cursor queryWithArgs(final String sql, final String... args) {
		return database.rawQuery(sql, args);
	}

	/**
	 * A null value deletes the row, and a null or empty key is silently ignored.
	 */
	public synchronized void setProperty(final String key, final String value) {
		if (key != null && key.length() > 0) {
			if (value != null) {
				execute("INSERT OR REPLACE INTO properties (name, value) VALUES (?, ?)", key, value);
			} else {
				execute("DELETE FROM properties WHERE name = ?", key);
			}
		}
	}

	public synchronized void execute(final String sql, final Object... args) {
		database.execSQL(sql, args);
	}

	public synchronized String getProperty(final String key) {
		String value = null;

		if (key != null && key.length() > 0) {
			final Cursor cursor = queryWithArgs("SELECT value FROM properties WHERE name = ?", key);
			try {
				if (cursor.moveToNext()) {
					value = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		// An absent row and a stored empty string both come back as "".
		return (value == null) ? "" : value;
	}

	public synchronized Set getNamesMatching(final String pattern) {
		// LinkedHashSet keeps the name-sorted order from the query.
		final Set names = new LinkedHashSet();

		final Cursor cursor = query("SELECT name FROM properties ORDER BY name");
		try {
			while (cursor.moveToNext()) {
				final String key = cursor.getString(0);
				if (WildcardMatcher.matches(key, pattern)) {
					names.add(key);
				}
			}
		} finally {
			cursor.close();
		}

		return names;
	}
}
