/*
 * Defines the database file behind PropertyStore, which holds a single properties table keyed by
 * name. On a version upgrade it drops every table not prefixed "android" or "sqlite" and rebuilds
 * the schema, so stored properties are discarded rather than migrated.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SamsungDbHelper extends SQLiteOpenHelper {

	public SamsungDbHelper(final Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade on databases created
		// with a lower one.
		super(context, "samsung.db", null, 20120831);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Drop all tables except the android/sqlite system tables, then recreate the schema
		final Cursor c = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
		try {
			while (c.moveToNext()) {
				final String tableName = c.getString(0);
				if (!tableName.startsWith("android") && !tableName.startsWith("sqlite")) {
					db.execSQL("DROP TABLE " + tableName);
				}
			}
		} finally {
			c.close();
		}
		onCreate(db);
	}
}
