/*
 * Shows one item and moves it through its states in LibraryStore. Add and download enqueue the
 * item and start LibraryFetcher, cancel dequeues it, delete removes it, and open and install hand
 * the file or link to another app. After each change reload broadcasts to MainActivity and calls
 * refresh, which reads the stored row again and picks the visible group. A LibraryUpdateReceiver
 * is registered for the screen's lifetime. Cancel and delete take two steps: confirm stores the
 * message and shows a dialog whose listeners call onConfirm or onCancel.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;

import java.io.File;

/**
 * One library or catalog item, chosen by the extras name and version. The library row wins over
 * the catalog row. Exactly one of the groups detail_1..detail_5 is shown: 1 catalog item (add),
 * 2 queued (cancel, progress), 3 idle (delete, download), 4 downloaded (delete, open),
 * 5 downloaded with a package (delete, install). Cancel and delete ask first.
 */
public class DetailActivity extends Activity implements View.OnClickListener {
	/** Never null; the LibraryUpdateReceiver compares them with the fetcher's Name and Version. */
	String libraryName = "";
	String libraryVersion = "";

	private LibraryUpdateReceiver libraryObserver = null;

	/** The message of the open confirm dialog, which names the action that onConfirm runs. */
	private int confirmMessage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same launch guard as the other host activities.
		if (StubActivity.launched == false) {
			this.finish();
			return;
		}
		this.setContentView(LayoutResources.detail);

		Intent intent = getIntent();
		// A missing extra keeps the empty default, so the store lookups never get null.
		if (intent.getStringExtra("name") != null) libraryName = intent.getStringExtra("name");
		if (intent.getStringExtra("version") != null) libraryVersion = intent.getStringExtra("version");

		// Every button of every group shares one listener, and onClick tells them apart by id.
		int[] buttons = { IdResources.detail_1_add, IdResources.detail_2_cancel, IdResources.detail_3_delete,
				IdResources.detail_3_download, IdResources.detail_4_delete, IdResources.detail_4_open,
				IdResources.detail_5_delete, IdResources.detail_5_install };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		// The receiver is registered before refresh and before the query broadcast, so a fetcher
		// reply can't arrive before it listens.
		libraryObserver = new LibraryUpdateReceiver(this);
		libraryObserver.register();
		refresh();
		// Asks the fetcher to report, in case it is running.
		sendBroadcast(new Intent("com.wellelix.android.athena.host.LibraryFetcher.ACTION_QUERY"));
	}

	@Override
	public void onDestroy() {
		// The observer is null when onCreate returned early on the launch guard.
		if (libraryObserver != null) { libraryObserver.unregister(); }
		super.onDestroy();
	}

	/**
	 * Shows the item as stored now. An item that is neither in the library nor in the catalog
	 * closes the screen.
	 */
	void refresh() {
		LibraryStore store = LibraryStore.getInstance(this);
		LibraryItem item = store.getItem(libraryName, libraryVersion);
		// Group 1, the catalog case, stays when the row comes from the catalog rather than the
		// library.
		int group = 1;
		if (item == null) {
			item = store.getCatalogItem(libraryName, libraryVersion);
			if (item == null) {
				finish();
				return;
			}
		} else if (item.getQueue() > 0) {
			// A positive queue value means queued; zero means idle (3), and a negative value means
			// downloaded. For example, queue -1 with a package name gives 5.
			group = 2;
		} else if (item.getQueue() == 0) {
			group = 3;
		} else {
			// An empty package name means there is nothing to install, so group 4 offers open
			// instead.
			group = (item.getPackageName().length() > 0) ? 5 : 4;
		}

		((ImageView)findViewById(IdResources.detail_icon)).setImageBitmap(store.getIcon(item.getIcon()));
		((TextView)findViewById(IdResources.detail_title)).setText(item.getTitle());
		((TextView)findViewById(IdResources.detail_author)).setText(item.getAuthor());
		((TextView)findViewById(IdResources.detail_version)).setText(item.getVersion());
		((TextView)findViewById(IdResources.detail_blurb)).setText(item.getBlurb());
		((TextView)findViewById(IdResources.detail_1_status)).setText(item.getNote());

		// Progress as in the library list: percent and length only when the length is known.
		long end = item.getLength();
		// Example: progress 512 of length 2048 gives 100*512/2048 = 25. Multiplying first keeps
		// integer division from rounding to 0. A length of 0 or less shows 0 percent and no length
		// text.
		long progress = item.getProgress();
		((ProgressBar)findViewById(IdResources.detail_2_percent)).setProgress(end > 0L ? (int)(100 * progress / end) : 0);
		((TextView)findViewById(IdResources.detail_2_length)).setText(end > 0L ? Formatter.formatFileSize(this, end) : null);
		((TextView)findViewById(IdResources.detail_2_progress)).setText(progress > 0L
				? Formatter.formatFileSize(this, progress) : getString(StringResources.library_download_pending));

		int[] groups = { IdResources.detail_1, IdResources.detail_2, IdResources.detail_3, IdResources.detail_4, IdResources.detail_5 };
		for (int i = 0; i < groups.length; i++) {
			// All five groups are set every time, so a change of state hides the group shown
			// before.
			findViewById(groups[i]).setVisibility(i + 1 == group ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		LibraryStore store = LibraryStore.getInstance(this);
		if (id == IdResources.detail_1_add || id == IdResources.detail_3_download) {
			// The store is updated first; startService then starts LibraryFetcher, or just hands
			// the intent to it if it is already running.
			store.enqueue(libraryName, libraryVersion);
			startService(new Intent(this, LibraryFetcher.class));
			reload();
		} else if (id == IdResources.detail_2_cancel) {
			confirm(StringResources.detail_confirm_cancel);
		} else if (id == IdResources.detail_4_open || id == IdResources.detail_5_install) {
			// The row is read again at click time, since it may have changed after the last
			// refresh.
			LibraryItem item = store.getItem(libraryName, libraryVersion);
			// The row is gone once its app is installed: refresh shows what is left.
			if (item == null) {
				refresh();
				return;
			}
			File file = new File(store.getCacheFile(libraryName, libraryVersion), item.getFile());
			// An item without a file is a link; one with a file opens the downloaded copy.
			if (id == IdResources.detail_5_install) {
				// Install always opens the file as a package archive, whatever type is stored, so
				// a package installer is the one chosen.
				view(Uri.fromFile(file), "application/vnd.android.package-archive", StringResources.detail_open_file_error);
			} else if (item.getFile().length() == 0) {
				view(Uri.parse(item.getLink()), null, StringResources.detail_open_link_error);
			} else {
				// An empty stored type passes null, so the viewer is chosen by the URI alone.
				view(Uri.fromFile(file), item.getType().length() > 0 ? item.getType() : null, StringResources.detail_open_file_error);
			}
		} else {
			// the three delete buttons
			confirm(StringResources.detail_confirm_delete);
		}
	}

	/** Positive button of the confirm dialog: runs the action it asked about. */
	void onConfirm() {
		// This compares against the message stored by confirm. After onCancel or a finished
		// confirm it is 0 and matches neither, so a stray call changes nothing.
		if (confirmMessage == StringResources.detail_confirm_cancel) {
			LibraryStore.getInstance(this).dequeue(libraryName, libraryVersion);
		} else if (confirmMessage == StringResources.detail_confirm_delete) {
			LibraryStore.getInstance(this).deleteItem(libraryName, libraryVersion);
		}
		confirmMessage = 0;
		reload();
	}

	/** Negative button of the confirm dialog: nothing changes. */
	void onCancel() {
		confirmMessage = 0;
	}

	private void confirm(int message) {
		// Stored before show, because the dialog's listeners call onConfirm or onCancel, which
		// read it.
		confirmMessage = message;
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(StringResources.button_yes, new DetailConfirmListener(this))
			.setNegativeButton(StringResources.button_no, new DetailCancelListener(this))
			.show();
	}

	/** Tells MainActivity that the library and the catalog changed, and shows the item again. */
	private void reload() {
		// An action may change either list, so both reloads are sent.
		sendBroadcast(new Intent("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_LIBRARY"));
		sendBroadcast(new Intent("com.wellelix.android.athena.host.MainActivity.ACTION_RELOAD_CATALOG"));
		refresh();
	}

	/** Hands the data to whichever app views it; when none can, shows the error as a toast. */
	private void view(Uri data, String type, int error) {
		try {
			// When no app takes the intent, or starting it fails in any other way, the user gets
			// the error string as a toast instead.
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(data, type));
		} catch (Exception e) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
}
