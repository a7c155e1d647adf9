/*
 * Lazily created, process-wide wrapper around the writable host.db database, exposing raw query,
 * execute and transaction calls plus a name/value store in host_properties. When the schema has
 * just been created, the constructor seeds the enrollment properties from app resources.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelix.android.athena.R;

/*package*/ class HostDatabase
{
// Singleton Instance:
	private static HostDatabase instance = null;
	/**
	 * Synchronized, so two threads cannot each build an instance; the context of the first caller
	 * is the one used.
	 */
	public static synchronized HostDatabase getInstance(Context context)
	{
		if (instance == null) instance = new HostDatabase(context);
		return instance;
	}
	
// Database Access:
	private SQLiteDatabase db = null;
	public Cursor query(String sql) { return db.rawQuery(sql, null); }
	public Cursor query(String sql, String... args) { return db.rawQuery(sql, args); }
	public void beginTransaction() { db.beginTransaction(); }
	public void endTransaction() { db.endTransaction(); }
	public void markTransactionSuccessful() { db.setTransactionSuccessful(); }
	public void execute(String sql) { db.execSQL(sql); }
	public void executeWithArgs(String sql, Object... args) { db.execSQL(sql, args); }
	
// Store Properties:
	public String getProperty(String name)
	{
		String value = null;
		if (name != null && name.length() > 0)
		{
			Cursor record = query("SELECT value FROM host_properties WHERE name = ?", name);
			try
			{
				if (record.moveToNext()) value = record.getString(0);
			}
			finally { record.close(); }
		}
		// Null names, empty names and missing rows all read as an empty string, so a stored ""
		// looks the same as no row.
		return (value != null) ? value : "";
	}
	
	public void setProperty(String name, String value)
	{
		if (name != null && name.length() > 0)
		{
			// A null value deletes the row; otherwise INSERT OR REPLACE overwrites any existing
			// row with the same name primary key.
			if (value != null)
			{
				executeWithArgs("INSERT OR REPLACE INTO host_properties (name, value) VALUES (?, ?)", name, value);
			}
			else
			{
				executeWithArgs("DELETE FROM host_properties WHERE name = ?", name);
			}
		}
	}
	
// Constructor:
	private HostDatabase(Context context)
	{
		if (context == null) throw new NullPointerException();
		Context app = context.getApplicationContext();
		
		HostDatabaseHelper helper = new HostDatabaseHelper(app);
		db = helper.getWritableDatabase();
		
		// The created flag is set only when onCreate ran inside getWritableDatabase, which
		// includes an upgrade that recreates the tables, so the seed values are written once for
		// each fresh schema.
		if (helper.created)
		{
			Resources res = app.getResources();
			setProperty("enroll_input", res.getString(R.string.config_enroll_input));
			setProperty("enroll_force_ssl", res.getBoolean(R.bool.config_enroll_force_ssl) ? "1" : "0");
			setProperty("enroll_naive_ssl", res.getBoolean(R.bool.config_enroll_naive_ssl) ? "1" : "0");
		}
	}
}
