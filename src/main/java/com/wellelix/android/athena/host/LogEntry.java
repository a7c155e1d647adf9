/*
 * Turns one Logger event into the four display strings of a log row. The strings are computed once
 * in the constructor and read back through the getters.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.Logger;

class LogEntry
{
	final LogAdapter adapter;

	private String time = null;

	private String level = null;

	private String source = null;

	private String message = null;

	public LogEntry(LogAdapter adapter, Logger.Event event)
	{
		this.adapter = adapter;

		this.time = null;
		this.level = null;
		this.source = null;
		this.message = null;

		// The value is boxed to Long because DateFormat.format(Object) takes a Number as epoch
		// milliseconds.
		this.time = this.adapter.dateFormat.format(Long.valueOf(event.getTimestamp()));

		int code = event.getLevel();
		// Codes 1 to 4 map to localized names. Any other code shows as its number, so level 7
		// displays "7".
		switch (code)
		{
			case 1:
				this.level = this.adapter.activity.getString(StringResources.status_log_error);
				break;

			case 2:
				this.level = this.adapter.activity.getString(StringResources.status_log_warning);
				break;

			case 3:
				this.level = this.adapter.activity.getString(StringResources.status_log_notice);
				break;

			case 4:
				this.level = this.adapter.activity.getString(StringResources.status_log_debug);
				break;

			default:
				this.level = Integer.toString(code);
				break;
		}

		// Tag and message are stored as given.
		this.source = event.getTag();

		this.message = event.getMessage();
	}

	public String getTime()
	{
		return (this.time);
	}

	public String getLevel()
	{
		return (this.level);
	}

	public String getSource()
	{
		return (this.source);
	}

	public String getMessage()
	{
		return (this.message);
	}
}
