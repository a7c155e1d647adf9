/*
 * Keeps MainActivity's library and catalog lists in step with background work and with package
 * installs. register subscribes to the app's reload and progress broadcasts and to system package
 * add and remove events, then sends a query to the updater. onReceive routes each action to a
 * refresh, a menu toggle, a per-item progress update or an error toast.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.StringResources;

class LibraryBroadcastReceiver extends BroadcastReceiver
{
	final MainActivity activity;

	LibraryBroadcastReceiver(MainActivity activity)
	{
		super();

		this.activity = activity;
	}

	public void register()
	{
		// Unregistering first keeps a repeated register call from registering the receiver twice.
		// The exception thrown when it was not registered is ignored.
		this.unregister();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_LIBRARY");
		filter.addAction("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_CATALOG");
		filter.addAction("com.wellelix.android.athena.host.LibraryUpdater.ACTION_UPDATE");
		filter.addAction("com.wellelix.android.athena.host.LibraryFetcher.ACTION_UPDATE");
		// Only senders holding the package's ".permission.BROADCAST" permission can deliver these
		// four actions.
		this.activity.registerReceiver(this, filter, this.activity.getPackageName() + ".permission.BROADCAST", null);

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter must name that scheme to
		// match them.
		filter.addDataScheme("package");
		this.activity.registerReceiver(this, filter);

		// The query goes out after both registrations, so any broadcast sent in reply can be
		// received here.
		Intent query = new Intent("com.wellelix.android.athena.host.LibraryUpdater.ACTION_QUERY");
		this.activity.sendBroadcast(query);
	}

	public void unregister()
	{
		try
		{
			this.activity.unregisterReceiver(this);
		}
		catch (Exception err)
		{
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_LIBRARY"))
		{
			this.activity.refreshLibrary();
		}
		else if (action.equals("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_CATALOG"))
		{
			this.activity.refreshCatalog();
		}
		else if (action.equals("com.wellelix.android.athena.host.LibraryUpdater.ACTION_UPDATE"))
		{
			// A missing "Done" extra counts as still refreshing. The stop and refresh menu items
			// are then shown in opposite states.
			this.activity.refreshing = !intent.getBooleanExtra("Done", false);

			this.activity.setProgressBarIndeterminateVisibility(this.activity.refreshing);

			if (this.activity.menu != null)
			{
				this.activity.menu.findItem(IdResources.main_menu_stop).setVisible(this.activity.refreshing);
				this.activity.menu.findItem(IdResources.main_menu_refresh).setVisible(!this.activity.refreshing);
			}

			if (intent.getBooleanExtra("Reload", false))
				this.activity.refreshCatalog();

			String iconUrl = intent.getStringExtra("Icon");
			if (iconUrl != null)
				this.activity.invalidateCover(iconUrl);

			String error = intent.getStringExtra("Error");
			if (error != null)
			{
				// Errors are toasted only while the activity has window focus; otherwise they are
				// dropped.
				if (this.activity.hasWindowFocus())
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}
		else if (action.equals("com.wellelix.android.athena.host.LibraryFetcher.ACTION_UPDATE"))
		{
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("ID"))
			{
				long id = extras.getLong("ID");

				// Updates the item whose getId() equals the "ID" extra. The scan runs from the
				// last item and stops at the first match.
				for (int i = this.activity.libraryAdapter.getCount() - 1; i >= 0; i--)
				{
					LibraryItem item = this.activity.libraryAdapter.getItemAt(i);

					if (item.getId() == id)
					{
						// Only extras present in the broadcast overwrite the item's fields; absent
						// ones keep their current values.
						if (extras.containsKey("Queue"))
							item.setQueue(extras.getLong("Queue"));

						if (extras.containsKey("Length"))
							item.setLength(extras.getLong("Length"));

						if (extras.containsKey("Progress"))
							item.setProgress(extras.getLong("Progress"));

						// An item with a package name and a negative queue value gets the
						// install-ready note. Every other case clears the note.
						if (item.getPackageName().length() > 0 && item.getQueue() < 0L)
							item.setNote(this.activity.getString(StringResources.library_install_ready));
						else
							item.setNote(null);

						this.activity.libraryAdapter.notifyDataSetChanged();

						break;
					}
				}
			}

			String error = intent.getStringExtra("Error");
			if (error != null)
			{
				if (this.activity.hasWindowFocus())
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}
		else // PACKAGE_ADDED & PACKAGE_REMOVED
		{
			if (action.equals(Intent.ACTION_PACKAGE_ADDED))
			{
				this.activity.refreshLibrary();
				this.activity.refreshCatalog();
			}
			else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				// During an upgrade the removal carries EXTRA_REPLACING and is followed by
				// PACKAGE_ADDED, which refreshes both lists, so this removal is skipped.
				if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				{
					this.activity.refreshLibrary();
					this.activity.refreshCatalog();
				}
			}
		}
	}
}
