/*
 * Backs a list view with LibraryItem rows held in its own list. setItems replaces the contents and
 * notifies the view. getView fills a row from an item, shows the note only when it is non-empty,
 * and shows a download block with sizes and a percentage while the item has a positive queue
 * value.
 */
package com.wellelix.android.athena.host;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;

import java.util.ArrayList;
import java.util.List;

class LibraryAdapter extends BaseAdapter
{
	final MainActivity activity;

	/**
	 * setItems adds the caller's entries into this list, so later changes to the caller's list do
	 * not alter the rows.
	 */
	private List items = new ArrayList();

	LibraryAdapter(MainActivity activity)
	{
		super();

		this.activity = activity;
	}

	public LibraryItem getItemAt(int position)
	{
		return ((LibraryItem)this.items.get(position));
	}

	public void setItems(List items)
	{
		this.items.clear();

		// A null list leaves the adapter empty.
		if (items != null)
			this.items.addAll(items);

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return (this.items.size());
	}

	@Override
	public Object getItem(int position)
	{
		return (this.getItemAt(position));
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
		// A row is inflated only when no recycled view is supplied. Otherwise every visible field
		// below is set again, so a reused view shows no stale data.
		if (view == null)
			view = this.activity.getLayoutInflater().inflate(LayoutResources.library, parent, false);

		LibraryItem item = (LibraryItem)this.items.get(position);

		((TextView)view.findViewById(IdResources.library_title)).setText(item.getTitle());
		((TextView)view.findViewById(IdResources.library_author)).setText(item.getAuthor());
		((TextView)view.findViewById(IdResources.library_version)).setText(item.getVersion());
		((ImageView)view.findViewById(IdResources.library_icon)).setImageBitmap(this.activity.loadCover(item.getIcon()));

		TextView status = (TextView)view.findViewById(IdResources.library_status);
		if (item.getNote().length() > 0)
		{
			status.setText(item.getNote());
			status.setVisibility(View.VISIBLE);
		}
		else
			status.setVisibility(View.GONE);

		View download = view.findViewById(IdResources.library_download);
		// The download block appears only while the item is queued (queue position positive).
		if (item.getQueue() > 0)
		{
			long end = item.getLength();
			long progress = item.getProgress();
			int percent = 0;
			if (end > 0L)
				percent = (int)(100 * progress / end);

			String length = null;
			if (end > 0L)
				length = Formatter.formatFileSize(this.activity, end);

			String current = null;
			// Before any bytes arrive, the pending text is shown instead of a size.
			if (progress > 0L)
				current = Formatter.formatFileSize(this.activity, progress);
			else
				current = this.activity.getString(StringResources.library_download_pending);

			((TextView)view.findViewById(IdResources.library_length)).setText(length);
			((TextView)view.findViewById(IdResources.library_progress)).setText(current);
			((ProgressBar)view.findViewById(IdResources.library_percent)).setProgress(percent);

			download.setVisibility(View.VISIBLE);
		}
		else
			download.setVisibility(View.GONE);

		return (view);
	}
}
