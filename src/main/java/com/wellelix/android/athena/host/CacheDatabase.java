/*
 * Gives the whole process one shared, writable handle to http.db. The first getInstance call
 * builds the instance from the caller's application context and opens or creates the database
 * through HttpDatabaseHelper. Later calls return that same instance and ignore their context
 * argument. The three execution methods pass SQL straight to the underlying SQLiteDatabase.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shared access to the http.db database.
 */
class CacheDatabase
{
    // ==========================================================
    // Static Members
    // ==========================================================

    private static CacheDatabase instance = null;

    public static synchronized CacheDatabase getInstance(Context context)
    {
        // Checked while holding the class lock, so concurrent first calls still create only one
        // instance.
        if (CacheDatabase.instance == null)
            CacheDatabase.instance = new CacheDatabase(context);

        return CacheDatabase.instance;
    }

    // ==========================================================
    // Members
    // ==========================================================

    private SQLiteDatabase database = null;

    // ==========================================================
    // Constructors
    // ==========================================================

    private CacheDatabase(Context context)
    {
        // Verify the context
        if (context == null)
            throw new NullPointerException();

        // Get the application context from the provided context
        Context appContext = context.getApplicationContext();

        // Open, and possibly create, the database
        HttpDatabaseHelper dbh = new HttpDatabaseHelper(appContext);
        // Opening may run HttpDatabaseHelper.onCreate or onUpgrade before this returns.
        this.database = dbh.getWritableDatabase();
    }

    // ==========================================================
    // Methods
    // ==========================================================

    public void execute(String statement)
    {
        this.database.execSQL(statement);
    }

    public void executeWithArgs(String statement, Object... args)
    {
        // Each element of args binds to one ? placeholder in statement, in order.
        this.database.execSQL(statement, args);
    }

    public Cursor query(String statement)
    {
        // No selection arguments are bound, and the caller owns the returned cursor and must close
        // it.
        return this.database.rawQuery(statement, null);
    }
}
