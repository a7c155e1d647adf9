/*
 * Holds at most 50 log rows for a list view, built as LogEntry objects from Logger events.
 * setEvents replaces every row from an array, and addEvent appends one row while dropping the
 * oldest. getView writes time, level, source and message into a row.
 */
package com.wellelix.android.athena.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.core.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class LogAdapter extends BaseAdapter
{
	final android.app.Activity activity;

	private List entries = null;

	/**
	 * This field is package-visible so that each LogEntry formats its timestamp with this shared
	 * pattern.
	 */
	SimpleDateFormat dateFormat = null;

	public LogAdapter(android.app.Activity activity)
	{
		super();

		this.activity = activity;

		this.entries = new ArrayList();

		this.dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	}

	public void addEvent(Logger.Event event)
	{
		// Rows are removed from the front, so the entry added earliest goes first.
		while (this.entries.size() >= 50)
			this.entries.remove(0);

		this.entries.add(new LogEntry(this, event));

		this.notifyDataSetChanged();
	}

	public void setEvents(Object[] events)
	{
		this.entries.clear();

		// The array is read backwards. With 60 events, elements 59 to 10 fill the list, and each
		// further add evicts the front row. That leaves elements 49 down to 0, in that order.
		for (int e = events.length - 1; e >= 0; e--)
		{
			Logger.Event event = (Logger.Event)events[e];

			while (this.entries.size() >= 50)
				this.entries.remove(0);

			this.entries.add(new LogEntry(this, event));
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return (this.entries.size());
	}

	@Override
	public Object getItem(int position)
	{
		return (this.entries.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return (position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
			view = this.activity.getLayoutInflater().inflate(LayoutResources.list_item_log, parent, false);

		LogEntry entry = (LogEntry)this.entries.get(position);

		((TextView)view.findViewById(IdResources.log_time)).setText(entry.getTime());
		((TextView)view.findViewById(IdResources.log_level)).setText(entry.getLevel());
		((TextView)view.findViewById(IdResources.log_source)).setText(entry.getSource());
		((TextView)view.findViewById(IdResources.log_message)).setText(entry.getMessage());

		return (view);
	}
}
