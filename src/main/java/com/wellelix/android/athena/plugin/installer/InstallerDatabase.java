/*
 * Process-wide singleton around one writable SQLite database opened through InstallerDbHelper.
 * Every method synchronizes on the single instance, so queries and statements from different
 * threads run one at a time.
 */
package com.wellelix.android.athena.plugin.installer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class InstallerDatabase {

  private static InstallerDatabase instance = null;

  private SQLiteDatabase database = null;

  private InstallerDatabase(Context context) {
    if (context == null)
      throw new NullPointerException();
    // Only the application context is kept, so the database never holds on to an activity.
    context = context.getApplicationContext();
    InstallerDbHelper helper = new InstallerDbHelper(context);
    database = helper.getWritableDatabase();
  }

  /**
   * The context is used only on the first call; later calls return the existing instance.
   */
  public static synchronized InstallerDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new InstallerDatabase(context);
    }
    return instance;
  }

  public synchronized Cursor query(String statement) {
    return database.rawQuery(statement, null);
  }

  public synchronized Cursor query(String statement, String... params) {
    return database.rawQuery(statement, params);
  }

  public synchronized void execute(String statement, Object... params) {
    database.execSQL(statement, params);
  }

}
