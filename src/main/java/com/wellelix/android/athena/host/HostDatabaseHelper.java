/*
 * Opens host.db and defines its schema: log entries, name/value properties, a library catalog,
 * library items with queue and progress columns, and cached icons. Any version change is handled
 * by dropping every user table and creating them again, so stored rows do not survive an upgrade.
 * The created flag tells HostDatabase whether onCreate ran.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*package*/ class HostDatabaseHelper extends SQLiteOpenHelper
{
// Variables:
	boolean created = false;
	
// Constructor:
	public HostDatabaseHelper(Context context)
	{
		// The last argument is the schema version; changing it makes SQLiteOpenHelper call
		// onUpgrade on existing databases.
		super(context, "host.db", null, 20110826);
	}
	
// Upgrade Database Schema:
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Cursor cursor = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
		try
		{
			while (cursor.moveToNext())
			{
				String name = cursor.getString(0);
				// Tables whose names start with android or sqlite are internal metadata and are
				// kept.
				if (!name.startsWith("android") && !name.startsWith("sqlite"))
				{
					db.execSQL("DROP TABLE " + name);
				}
			}
		}
		finally { cursor.close(); }
		
		onCreate(db);
	}
	
// Create Database Schema:
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE host_log (id INTEGER PRIMARY KEY, time INTEGER, level INTEGER, source TEXT, message TEXT)");
		db.execSQL("CREATE TABLE host_properties (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE library_catalog (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, title TEXT, author TEXT, version TEXT, icon TEXT, link TEXT, file TEXT, type TEXT, blurb TEXT, package TEXT, category TEXT, priority INTEGER, UNIQUE (name))");
		db.execSQL("CREATE TABLE library_items (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, title TEXT, author TEXT, version TEXT, link TEXT, icon TEXT, file TEXT, type TEXT, blurb TEXT, package TEXT, category TEXT, priority INTEGER, queue INTEGER, length INTEGER, progress INTEGER, UNIQUE (name, version))");
		db.execSQL("CREATE TABLE library_icons (name TEXT PRIMARY KEY, data BLOB, added INTEGER)");
		created = true;
	}
}
