package com.wellelix.android.athena.plugin.messenger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.NamedList;

import java.util.Date;

/**
 *  Message stored database connector
 */
public class MessageDatabase {
	private static MessageDatabase instance = null;
	private SQLiteDatabase database = null;
	/** Create instance of message database */
	private MessageDatabase(Context ctx) {
		if(ctx == null)
			throw new NullPointerException();
		// The application context keeps the shared instance from holding on to an activity.
		Context actx = ctx.getApplicationContext();
		MessageDbHelper helper = new MessageDbHelper(actx);
		this.database = helper.getWritableDatabase();
	}
	/** Get message database instance */
	synchronized public static MessageDatabase getInstance(Context ctx) {
		// Synchronized so concurrent first callers share one helper and one open database.
		if(instance == null)
			instance = new MessageDatabase(ctx);
		return instance;
	}
	/** Run a query on the database */
	synchronized public Cursor query(String sql, String...params) {
		return this.database.rawQuery(sql, params);
	}
	/** Load messages, only undisplayed ones oldest first or all newest first */
	synchronized public NamedList loadMessages(boolean undisplayedOnly) {
		NamedList messages = new NamedList();
		String query = "SELECT id, content, received, displayed FROM " +
			"messages ";
		// A displayed time of 0 or less means never shown; that list runs oldest first, the full
		// history newest first.
		if(undisplayedOnly)
			query += "WHERE displayed <= 0 ";
		query += "ORDER BY id";
		if(!undisplayedOnly)
			query += " DESC";
		Cursor cursor = rawQuery(query);
		try {
			while(cursor.moveToNext()) {
				NamedList message = new NamedList();
				// Column indexes follow the SELECT order.
				message.add(cursor.getLong(0), "ID");
				message.add(cursor.getString(1), "Content");
				message.add(new Date(cursor.getLong(2)), "Received");
				message.add(new Date(cursor.getLong(3)), "Displayed");
				messages.add(message, "MessengerMessage");
			}
		}
		finally {
			cursor.close();
		}
		return messages;
	}
	/** Mark a message as displayed */
	synchronized public void markDisplayed(long id, long when) {
		executeSqlWithArgs("UPDATE messages SET displayed = ? WHERE id = ?",
			when, id);
	}
	/** Run a simple sql query */
	synchronized public void executeSql(String sql) {
		this.database.execSQL(sql);
	}
	/** Add a message to the database, dropping the oldest beyond the limit */
	synchronized public void addMessage(String content, long received) {
		if(content == null)
			content = "";
		content = content.trim();
		// getProperty returns an empty string when unset, so the default applies; a limit of 0
		// also falls back to 10.
		int limit = AppInfo.parseIntOrDefault(getProperty("message_limit"), 0);
		if(limit <= 0)
			limit = 10;
		// OFFSET limit-1 picks the limit-th newest id; deleting it and everything older leaves
		// limit-1 rows, and the insert restores limit. With limit 10: OFFSET 9, nine rows kept,
		// ten after insert. With fewer rows the subquery is NULL and nothing is deleted.
		--limit;
		executeSql("DELETE FROM messages WHERE id <= (SELECT id from " +
			"messages ORDER BY id DESC LIMIT 1 OFFSET "+limit+")");
		executeSqlWithArgs("INSERT INTO messages (content, received, " +
			"displayed) VALUES (?, ?, 0)",
			content, received);
	}
	/** Set the value of a property */
	synchronized public void setProperty(String key, String value) {
		if(key == null || key.length() <= 0)
			;
		else if(value != null)
			executeSqlWithArgs("INSERT OR REPLACE INTO properties " +
					"(name, value) VALUES (?, ?)",
				new Object[] { key, value });
		else
			executeSqlWithArgs("DELETE FROM properties WHERE name = ?",
				new Object[] { key });
	}
	/** Execute the sql query with args */
	synchronized public void executeSqlWithArgs(String sql, Object...params) {
		this.database.execSQL(sql, params);
	}
	/** Run a query on the database */
	synchronized public Cursor rawQuery(String sql) {
		return this.database.rawQuery(sql, null);
	}
	/** Get a property */
	synchronized public String getProperty(String key) {
		String result = null;
		if(key == null || key.length() <= 0)
			;
		else {
			Cursor cursor = query("SELECT value FROM properties WHERE " +
					"name = ?",
				new String[] { key });
			try {
				if(cursor.moveToNext())
					result = cursor.getString(0);
			}
			finally {
				cursor.close();
			}
		}
		// Callers always get a string, empty when the property is absent.
		if(result == null)
			result = "";
		return result;
	}
}
