/*
 * Hosts two tabs, a library list and a catalog list, each filled from LibraryStore through its own
 * LibraryAdapter, with both lists sharing one cover bitmap cache. onCreate must create the cache
 * and both adapters before the refresh, invalidate and load methods run, since those use them
 * without checks. The options menu offers refresh and stop entries that start or stop the
 * LibraryUpdater service, shown according to the refreshing flag. A status entry opens
 * AboutActivity or StatusActivity depending on enrollment.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.MenuResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AgentPrefs;

public class MainActivity extends Activity {
	/**
	 * Read in onCreateOptionsMenu to decide whether the stop entry or the refresh entry is
	 * visible.
	 */
	boolean refreshing = false;
	
	private LibraryBroadcastReceiver libraryObserver = null;
	private BitmapCache coverCache = null;

	private ListView libraryList = null;
	LibraryAdapter libraryAdapter = null;

	private ListView catalogList = null;
	LibraryAdapter catalogAdapter = null;
	
	Menu menu = null;

	final void refreshLibrary() {
		libraryAdapter.setItems(LibraryStore.getInstance(this).getItems());
	}

	/**
	 * Drops one cached cover and redraws both lists, so the next loadCover for that file reads it
	 * again from LibraryStore; a null name does nothing.
	 */
	final void invalidateCover(String coverFile) {
		if (coverFile != null) {
			coverCache.removeBitmap(coverFile);
			libraryAdapter.notifyDataSetChanged();
			catalogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Checks the cache first. Returns null for a null name or when LibraryStore has no icon.
	 * Misses are not cached, so a missing cover is looked up again on every call.
	 */
	final Bitmap loadCover(String coverFile) {
		Bitmap cover = null;
		if (coverFile != null) {
			cover = coverCache.getBitmap(coverFile);
			if (cover == null) {
				cover = LibraryStore.getInstance(this).getIcon(coverFile);
				if (cover != null) {
					coverCache.putBitmap(coverFile, cover);
				}
			}
		}
		return cover;
	}
	
	final void refreshCatalog() {
		catalogAdapter.setItems(LibraryStore.getInstance(this).getCatalogItems());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Finishing here leaves libraryObserver null, which the check in onDestroy allows.
		if (StubActivity.launched == false) {
			this.finish();
			return;
		}
        
        // init views
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(LayoutResources.main);
		this.setProgressBarIndeterminateVisibility(false);

		// prepare tab widget
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Required because the TabHost is looked up by id instead of being supplied by a
		// TabActivity.
		tabHost.setup();

		// add library tab indicator
		TabHost.TabSpec libraryTab = tabHost.newTabSpec("library");
		libraryTab.setContent(IdResources.main_library_tab);
		libraryTab.setIndicator(getString(StringResources.main_library), getResources().getDrawable(DrawableResources.tab_library));
		tabHost.addTab(libraryTab);

		// add catalog tab indicator
		TabHost.TabSpec catalogTab = tabHost.newTabSpec("catalog");
		catalogTab.setContent(IdResources.main_catalog_tab);
		catalogTab.setIndicator(getString(StringResources.main_catalog), getResources().getDrawable(DrawableResources.tab_catalog));
		tabHost.addTab(catalogTab);

		// listen for library changes
		libraryObserver = new LibraryBroadcastReceiver(this);
		libraryObserver.register();
		
		// create cover cache
		coverCache = new BitmapCache(64);

		// init library list
        libraryList = (ListView)findViewById(IdResources.main_library_list);
        libraryList.setEmptyView(findViewById(IdResources.main_library_empty));
        libraryAdapter = new LibraryAdapter(this);        
        libraryList.setAdapter(libraryAdapter);
		libraryList.setOnItemClickListener(new LibraryClickListener(this));
		
		// init catalog list
        catalogList = (ListView)findViewById(IdResources.main_catalog_list);
        catalogList.setEmptyView(findViewById(IdResources.main_catalog_empty));
        catalogAdapter = new LibraryAdapter(this);       
        catalogList.setAdapter(catalogAdapter);
		catalogList.setOnItemClickListener(new CatalogClickListener(this));

		// populate views
		refreshLibrary();
		refreshCatalog();
		// With an empty library the catalog tab, added second at index 1, opens first; for example
		// zero library items and five catalog items shows the catalog.
		if (libraryAdapter.getCount() == 0) {
			tabHost.setCurrentTab(1);
		}
		
		// remove orphan files
		LibraryStore.getInstance(this).removeOrphanFiles();

		// start services
    	this.startService(new Intent(this, HostService.class));
    	this.startService(new Intent(this, LibraryFetcher.class));
    	
    	// Enrolled devices also get AboutActivity opened on top of this screen at start.
    	if (AgentPrefs.isEnrolled(this) == true) {
    		this.startActivity(new Intent(this, AboutActivity.class));
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(MenuResources.main, menu);

		int showAsAction;
		// Undefined, small and normal screens show each item as an action; larger ones add its text.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {			
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			break;
			
		default:
			showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			break;
		}

		// show as action
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			try {
				// setShowAsAction is called through reflection so the code still runs where
				// MenuItem lacks that method; any failure leaves that item unchanged.
				item.getClass().getMethod("setShowAsAction", Integer.TYPE).invoke(item, showAsAction);
			} catch (Exception e) {
				// do nothing for unsupported devices
			}
		}

		// The stop and refresh entries are never visible together: refreshing true shows only
		// stop, false shows only refresh.
		this.menu = menu;
		menu.findItem(IdResources.main_menu_stop).setVisible(refreshing);
		menu.findItem(IdResources.main_menu_refresh).setVisible(!refreshing);
		return true;
    }

    @Override
    public void onDestroy() {
    	if (libraryObserver != null) { libraryObserver.unregister(); }
    	super.onDestroy();
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
		// Handled ids return true; every other id goes to the superclass.
		if (id == IdResources.main_menu_stop) {
			stopService(new Intent(this, LibraryUpdater.class));						
		} else if (id == IdResources.main_menu_refresh) {
			startService(new Intent(this, LibraryUpdater.class));			
		} else if (id == IdResources.main_menu_status) {
    		if (AgentPrefs.isEnrolled(this)) {
    			startActivity(new Intent(this, AboutActivity.class));
    		} else {
    			startActivity(new Intent(this, StatusActivity.class));
    		}
    	} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
    }
}
