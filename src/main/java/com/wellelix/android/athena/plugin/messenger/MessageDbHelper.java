/*
 * Opens the messenger SQLite file, creating the messages and properties tables on first use and
 * dropping and recreating both on any version change, which discards every stored message and
 * property.
 */
package com.wellelix.android.athena.plugin.messenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Message database configuration class
 */
class MessageDbHelper extends SQLiteOpenHelper
{
	public MessageDbHelper(Context ctx) {
		super(ctx, "messenger.db", null, 20111230);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes id the rowid, so inserts without an id get increasing values
		// and ordering by id follows arrival order.
		db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, " +
			"content TEXT, received INTEGER, displayed INTEGER)");
		db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, " +
			"value TEXT)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS properties");
		onCreate(db);
	}
}
