/*
 * Collects log lines from anywhere in the process and sends each one to three places: the platform
 * log, the host_log table through HostDatabase, and a broadcast that screens listen for.
 * getInstance creates one instance lazily under the class lock, and that instance keeps only the
 * application context, so only the first caller's Context sets up the LogQueryReceiver. Reads go
 * through getRecentEvents, which the core Logger view getEvents forwards to. broadcastEvents sends
 * a whole batch under "Events", so receivers can tell a full list apart from a single new "Event".
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.wellelix.android.athena.core.Logger;

/**
 * The process-wide log. Each line goes to android.util.Log, into host.db's host_log table and out as
 * an ACTION_UPDATE broadcast with the extra "Event". Levels: 1 error, 2 warning, 3 notice, 4 debug.
 */
public class HostLogger implements Logger
{
	/**
	 * Set once under the class lock in getInstance and never reset here, so every caller after the
	 * first shares the same logger and its receiver.
	 */
	private static HostLogger instance = null;

	/** Application context; LogQueryReceiver registers on it. */
	final Context context;

	/**
	 * The logger, created on first use together with its LogQueryReceiver.
	 */
	public static synchronized HostLogger getInstance(Context context)
	{
		if (instance == null) instance = new HostLogger(context);
		return instance;
	}

	public static Logger getLogger(Context context)
	{
		return getInstance(context);
	}

	/**
	 * Makes sure the logger exists, so log queries from the screens are answered.
	 */
	public static void init(Context context)
	{
		getInstance(context);
	}

	private HostLogger(Context context)
	{
		// Keeping the application context rather than the caller's means an activity passed in
		// first is not held by the static instance.
		this.context = context.getApplicationContext();
		new LogQueryReceiver(this);
	}

	@Override
	public void log(int level, String tag, String msg)
	{
		write(level, tag, msg);
	}

	/**
	 * Records one line and broadcasts it as "Event".
	 */
	public void write(int level, String source, String message)
	{
		LogEvent event = new LogEvent(System.currentTimeMillis(), level, source, message);
		// Maps levels onto platform priorities: 1 or lower, including 0 and negatives, gives
		// ERROR, 2 gives WARN, 3 gives INFO, and anything above 3, such as 7, gives DEBUG.
		Log.println(level <= 1 ? Log.ERROR : level == 2 ? Log.WARN : level == 3 ? Log.INFO : Log.DEBUG, source, message);
		// The row stores event.time, the same value the broadcast carries, so a line read back
		// later matches the one sent live.
		HostDatabase.getInstance(context).executeWithArgs("INSERT INTO host_log (time, level, source, message) VALUES (?, ?, ?, ?)", event.time, level, source, message);
		context.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE").putExtra("Event", event));
	}

	/**
	 * The last lines logged, newest first, at most limit of them.
	 */
	public LogEvent[] getRecentEvents(int limit)
	{
		Cursor cursor = HostDatabase.getInstance(context).query("SELECT time, level, source, message FROM host_log ORDER BY id DESC LIMIT ?", Integer.toString(limit));
		try
		{
			// The array is sized from getCount before reading, so the loop fills exactly that many
			// slots; with no rows the result is an empty array, never null.
			LogEvent[] events = new LogEvent[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++)
				events[i] = new LogEvent(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
			return events;
		}
		finally { cursor.close(); }
	}

	@Override
	public Logger.Event[] getEvents(int count)
	{
		// Core callers get the same newest-first array, typed as Logger.Event.
		return getRecentEvents(count);
	}

	/**
	 * Broadcasts the events as "Events", in the order given.
	 */
	public void broadcastEvents(LogEvent[] events)
	{
		context.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE").putExtra("Events", events));
	}

	/**
	 * One logged line.
	 */
	public static class LogEvent implements Logger.Event
	{
		public static final Parcelable.Creator<LogEvent> CREATOR = new LogEventCreator();

		final long time;

		final int level;

		final String source;

		final String message;

		LogEvent(long time, int level, String source, String message)
		{
			this.time = time;
			this.level = level;
			this.source = source;
			this.message = message;
		}

		LogEvent(Parcel in)
		{
			this(in.readLong(), in.readInt(), in.readString(), in.readString());
		}

		@Override
		public long getTimestamp() { return time; }

		@Override
		public int getLevel() { return level; }

		@Override
		public String getTag() { return source; }

		@Override
		public String getMessage() { return message; }

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// Write order must match the Parcel constructor's reads, a long, an int, then two
			// strings; otherwise a received event comes back with its fields shuffled.
			out.writeLong(time);
			out.writeInt(level);
			out.writeString(source);
			out.writeString(message);
		}
	}
}
