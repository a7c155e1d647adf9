package com.wellelix.android.athena.core;

import android.os.Parcelable;

/**
 * Objects implementing this interface receive log messages and can return
 * the events that have been logged.
 */
public interface Logger {

	/**
	 * Polymorphically represents a single event that has been logged.
	 */
	public static interface Event extends Parcelable {
		/** Returns the time when this event was logged. */
		public long getTimestamp();

		/** Returns the logging level of this event. */
		public int getLevel();

		/** Returns the tag that was associated with this event. */
		public String getTag();

		/** Returns the log message associated with this event. */
		public String getMessage();
	}
        /**
         * Records one message under the given level and tag.
         */
        void log(int level, String tag, String msg);

		/**
		 * Events are Parcelable, so the returned array can be put into a Parcel or Bundle.
		 */
		Logger.Event[] getEvents(int count);

}
