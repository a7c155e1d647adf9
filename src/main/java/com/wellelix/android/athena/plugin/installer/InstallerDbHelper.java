package com.wellelix.android.athena.plugin.installer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates installer.db with a properties table and a downloads table. On any version change it
 * drops every table except SQLite's and Android's own, then rebuilds the schema, discarding the
 * stored data instead of migrating it.
 */
class InstallerDbHelper extends SQLiteOpenHelper {

  public InstallerDbHelper(Context context) {
    super(context, "installer.db", null, 20120531);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE properties (" +
               "  name             TEXT PRIMARY KEY," +
               "  value            TEXT)");
    db.execSQL("CREATE TABLE downloads (" +
               "  name             TEXT PRIMARY KEY," +
               "  version          INTEGER," +
               "  location         TEXT," +
               "  download_time    INTEGER," +
               "  download_result  TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Table names are read from sqlite_master, so the drop covers tables not listed in onCreate
    // too.
    Cursor cur = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
    try {
      while (cur.moveToNext()) {
        String name = cur.getString(0);
        // Tables whose names start with android or sqlite belong to the platform or the engine and
        // are left in place.
        if (!name.startsWith("android") && !name.startsWith("sqlite")) {
          db.execSQL("DROP TABLE " + name);
        }
      }
    } finally {
      cur.close();
    }
    onCreate(db);
  }

}
