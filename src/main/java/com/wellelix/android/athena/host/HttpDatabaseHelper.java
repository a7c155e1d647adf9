/*
 * Opens http.db through SQLiteOpenHelper and defines its schema: three tables for client
 * certificates, trusted certificates and custom headers, each keyed by an integer id. When the
 * stored schema version is older than VERSION, every user table is dropped and the schema is
 * rebuilt, so any saved rows are lost rather than migrated.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HttpDatabaseHelper extends SQLiteOpenHelper
{
    // ==========================================================
    // Static Members
    // ==========================================================

    private static final String DATABASE_NAME = "http.db";
    /**
     * Raising this value makes the next open run onUpgrade and wipe the tables.
     */
    private static final int VERSION = 20120217;

    // ==========================================================
    // Constructors
    // ==========================================================

    public HttpDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, VERSION);
    }

    // ==========================================================
    // Methods
    // ==========================================================

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL
        (
            "CREATE TABLE client_certs (" +
            "id INTEGER PRIMARY KEY, " +
            "patterns TEXT, " +
            "filename TEXT, " +
            "keystore BLOB, " +
            "password BLOB)"
        );

        database.execSQL
        (
            "CREATE TABLE trusted_certs (" +
            "id INTEGER PRIMARY KEY, " +
            "filename TEXT, " +
            "resource BLOB)"
        );

        database.execSQL
        (
            "CREATE TABLE custom_headers (" +
            "id INTEGER PRIMARY KEY, " +
            "patterns TEXT, " +
            "field TEXT, " +
            "value BLOB)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Drop all existing tables and recreate them
        Cursor cursor = database.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
        try
        {
            while (cursor.moveToNext())
            {
                String table = cursor.getString(0);
                // Skips android_metadata and SQLite's internal tables, which the platform manages.
                if (table.startsWith("android") || table.startsWith("sqlite"))
                    continue;

                // Drops each remaining table, whether or not onCreate defines it.
                database.execSQL("DROP TABLE " + table);
            }
        }
        finally
        {
            // Closed in finally, so a failing DROP does not leak the cursor.
            cursor.close();
        }

        // Rebuilds the three tables, all of them empty.
        onCreate(database);
    }
}
