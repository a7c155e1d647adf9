/*
 * Opens the detail screen for a tapped library row. The position selects a LibraryItem from the
 * activity's library adapter, and its name and version go to DetailActivity as the "name" and
 * "version" extras.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class LibraryClickListener implements AdapterView.OnItemClickListener
{
	final MainActivity activity;

	LibraryClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		LibraryItem item = this.activity.libraryAdapter.getItemAt(position);

		Intent intent = new Intent(this.activity, DetailActivity.class);
		intent.putExtra("name", item.getName());
		intent.putExtra("version", item.getVersion());
		this.activity.startActivity(intent);
	}
}
