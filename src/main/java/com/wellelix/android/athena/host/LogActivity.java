/*
 * Shows a scrolling log list and a status panel with host, push and tunnel indicators. It then
 * starts the host service and, when the stored enroll_version property is empty, the enrollment
 * screen. onCreate builds the views, registers a log receiver and reads the manifest URL before
 * the first updateStatus call. onDestroy unregisters that receiver and clears pending handler
 * work. updateStatus redraws the footer, the status icons and the action submenu from the status
 * bundle, whose absent keys read as false or null.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AppInfo;

import java.util.Arrays;

public class LogActivity extends Activity {
	private Handler handler = null;
	private LogActivityReceiver logTailer = null;
	String manifestUrl = null;
	private Menu menu = null;
	Bundle status = null;
	ListView logList = null;
	LogAdapter logAdapter = null;		

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any field below is set, so onDestroy runs with logTailer and handler
		// still null, which its checks allow.
		if (StubActivity.launched == false) {
			this.finish();
			return;
		}
		HostLogger.init(this);
		this.setContentView(LayoutResources.layout_log);
		status = new Bundle();
		logList = (ListView)findViewById(IdResources.status_log);
		// Always-scroll transcript mode moves the list to its bottom whenever the adapter's data
		// changes, keeping the newest line in view.
		logList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		logList.setOnScrollListener(new LogScrollListener(this));
		handler = new Handler();
		logTailer = new LogActivityReceiver(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		logTailer.register();
		manifestUrl = HostDatabase.getInstance(this).getProperty("library_manifest_url");
		// Runs with the empty bundle created above, so every flag reads false here: the host row
		// shows the warning icon and the push and tunnel boxes are hidden.
		updateStatus();
    	this.startService(new Intent(this, HostService.class));
	    if (HostDatabase.getInstance(this).getProperty("enroll_version").length() == 0) {
	    	this.startActivity(new Intent(this, EnrollActivity.class));
	    }
	}
	
	@Override
	public void onDestroy() {
		if (logTailer != null) { logTailer.unregister(); }
		if (handler != null) { handler.removeCallbacksAndMessages(null); }
		super.onDestroy();
	}

	final void updateStatus() {
		String title = getString(StringResources.about_app_name) + " " + AppInfo.getVersion(this) + "  |  " + getString(StringResources.app_legal);
		((TextView)findViewById(IdResources.footer_title)).setText(title);
		
		// Bundle.getBoolean returns false for an absent key, so a missing flag is drawn as
		// inactive or hidden rather than failing.
		if (status.getBoolean("host_active")) {
			((ImageView)findViewById(IdResources.status_host_icon)).setImageResource(DrawableResources.icon_ok);
			((TextView)findViewById(IdResources.status_host_text)).setText(StringResources.status_host_active);
		} else {
			((ImageView)findViewById(IdResources.status_host_icon)).setImageResource(DrawableResources.icon_warning);
			((TextView)findViewById(IdResources.status_host_text)).setText(StringResources.status_host_inactive);
		}

		// Each optional service has two flags: enabled decides whether its box is shown, and
		// active picks the icon and text. Active is ignored while enabled is false.
		if (status.getBoolean("push_enabled")) {
			if (status.getBoolean("push_active")) {
				((ImageView)findViewById(IdResources.status_push_icon)).setImageResource(DrawableResources.icon_ok);
				((TextView)findViewById(IdResources.status_push_text)).setText(StringResources.status_push_active);
			} else {
				((ImageView)findViewById(IdResources.status_push_icon)).setImageResource(DrawableResources.icon_warning);
				((TextView)findViewById(IdResources.status_push_text)).setText(StringResources.status_push_inactive);
			}
			findViewById(IdResources.status_push_box).setVisibility(View.VISIBLE);
		} else {
			findViewById(IdResources.status_push_box).setVisibility(View.GONE);
		}

		if (status.getBoolean("tunnel_enabled")) {
			if (status.getBoolean("tunnel_active")) {
				((ImageView)findViewById(IdResources.status_tunnel_icon)).setImageResource(DrawableResources.icon_ok);
				((TextView)findViewById(IdResources.status_tunnel_text)).setText(StringResources.status_tunnel_active);
			} else {
				((ImageView)findViewById(IdResources.status_tunnel_icon)).setImageResource(DrawableResources.icon_warning);
				((TextView)findViewById(IdResources.status_tunnel_text)).setText(StringResources.status_tunnel_inactive);
			}
			findViewById(IdResources.status_tunnel_box).setVisibility(View.VISIBLE);
		} else {
			findViewById(IdResources.status_tunnel_box).setVisibility(View.GONE);
		}
		
		// change menu entries
		if (menu != null) {
			MenuItem actionsMenuItem = menu.findItem(IdResources.status_menu_actions);
			if (actionsMenuItem != null) {
				Menu actionsMenu = actionsMenuItem.getSubMenu();
				if (actionsMenu != null) {
					// get current actions
					int[] currentItems = new int[actionsMenu.size()];
					// Collects the submenu's item ids in display order so they can be compared
					// element by element with the wanted list.
					for (int a = 0; a < currentItems.length; a++) {
						currentItems[a] = actionsMenu.getItem(a).getItemId();
					}
					// get required actions
					int[] newItems = status.getIntArray("plugin_actions");
					if (newItems == null) {
						newItems = new int[0];
					}
					// update menu items
					if (!Arrays.equals(currentItems, newItems)) {
						// Example: current [5, 7] and wanted [5, 7] are equal, so nothing is
						// rebuilt. For wanted [7], group 1 is cleared and a single item 7 is
						// added.
						actionsMenu.removeGroup(1);
						for (int a = 0, n = newItems.length; a < n; a++) {
							// The same int serves as the item id and as the title string resource.
							actionsMenu.add(1, newItems[a], 0, newItems[a]);
						}
					}
					// finish up
					actionsMenuItem.setVisible(actionsMenu.size() > 0);
				}
			}
		}
	}	
}
