package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wellelix.android.athena.R;
import com.wellelix.android.athena.core.AppInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Facade for the library tables and files. Provides access to library management functions.
 * 
 * This is a singleton class. Many threads will access a single instance of
 * this class. All methods that use instance variables must be synchronized.
 */
class LibraryStore {

	/**
	 * Singleton instance.
	 */
	private static LibraryStore instance = null;

	/**
	 * Database wrapper.
	 */
	private HostDatabase database = null;
	
	/**
	 * Application context.
	 */
	private Context context = null;
	
	/**
	 * var/library dir.
	 */
	private File cacheDir = null;

	/**
	 * Private C'tor. Creates a new instance of LibraryStore.
	 * 
	 * @param context application context.
	 */
	private LibraryStore (Context context) {
		// A null context fails here rather than later inside getApplicationContext.
		if (null == context)
			throw new NullPointerException ();
		// Keeps the application context, not the caller's, because this instance lives for the
		// rest of the process.
		this.context = context.getApplicationContext ();
		this.database = HostDatabase.getInstance (this.context);
		this.cacheDir = new File (AppInfo.getDataDir (this.context), "library");
	}

	/**
	 * Instantiate or return the singleton instance of LibraryStore.
	 */
	public static synchronized LibraryStore getInstance (Context context) {
		// Only the first caller's context is used; contexts passed on later calls are ignored.
		if (null == LibraryStore.instance) {
			LibraryStore.instance = new LibraryStore (context);
		}

		return LibraryStore.instance;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////// Internal Implementation Only ////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	private static String toHex (byte [] data) {
		if (null == data)
			throw new NullPointerException ();
		
		char [] hexChars = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
		};

		// Two hex characters per byte, so a 16-byte MD5 digest becomes a 32-character name.
		char [] buf = new char [2 * data.length];
		for (int i = 0, j = 0; i < data.length; i++) {
			// Masking turns a negative byte into 0-255 so both indexes stay in range; (byte) -1
			// becomes 255, giving "FF".
			int val = data [i] & 0x0ff;
            buf [j++] = hexChars [val >> 4];
            buf [j++] = hexChars [val & 0x0f];
		}
		return new String (buf);
	}
	
	private static boolean deleteRecursive (File path) {
		if (null == path)
			throw new NullPointerException ();
		
		// A path that does not exist counts as already deleted.
		if (!path.exists ())
			return true;
		
		if (path.isDirectory ()) {
			File [] children = path.listFiles ();
			for (File child : children) {
				// Children go first because a directory can only be deleted once it is empty.
				// Their results are ignored, so any failure shows up as the parent's delete
				// returning false.
				deleteRecursive (child);
			}
		}
		
		return path.delete ();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////// LibraryStore API /////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the stored icon, or null if there is none.
	 * @param name file name of the icon.
	 */
	public synchronized Bitmap getIcon (String name) {
		Bitmap icon = null;
		Cursor cur = database.query (
			"SELECT data FROM library_icons WHERE name = ?"
			, new String [] { name });
		try {
			// Only the first matching row is used. With no row, the result is null.
			if (cur.moveToNext ()) {
				byte [] data = cur.getBlob (0);
				icon = BitmapFactory.decodeByteArray (data, 0, data.length);
			}
		} finally {
			cur.close ();
		}
		return icon;
	}

	/**
	 * Returns a label for the priority number.
	 */
	public synchronized String getPriorityLabel (int priority) {
		// Any priority other than 1, 2 or 3 gets an empty label.
		String label = "";
		switch (priority) {
		case 1:
			label = context.getString (R.string.library_priority_1);
			break;
		case 2:
			label = context.getString (R.string.library_priority_2);
			break;
		case 3:
			label = context.getString (R.string.library_priority_3);
			break;
		}
		return label;
	}
	
	/**
	 * Removes any file/directory under var/library that does not have a
 	 * corresponding record in the database.
	 */
	public synchronized void removeOrphanFiles () {
		
		// Build a list of all top-level files under var/library.
		List <File> orphans = new ArrayList<File> ();
		// Only top-level entries are checked. Each one is deleted together with its contents.
		if (cacheDir.isDirectory ()) {
			File [] files = cacheDir.listFiles ();
			if (null != files) {
				orphans.addAll (Arrays.asList (files));
			}
		}
		
		// Search for anything matching a database item.
		if (!orphans.isEmpty ()) {
			Cursor cur = database.query ("SELECT name, version FROM library_items ORDER BY id");
			try {
				while (cur.moveToNext ()) {
					// The expected path is built the same way as when the item was cached. Removal
					// relies on File.equals comparing paths, so a record with no file on disk
					// removes nothing.
					File dir = getCacheFile (cur.getString (0), cur.getString (1));
					orphans.remove (dir);
				}
			} finally {
				cur.close ();
			}
		}
		
		// Any orphans still in the list can be destroyed.
		for (File orphan : orphans) {
			deleteRecursive (orphan);
		}
	}
	
	/**
	 * Updates the download progress for a library item.
	 * @param id ID of the library item.
	 * @param length the size of the file being downloaded.
	 * @param progress download progress value.
	 */
	public synchronized void updateProgress (long id, long length, long progress) {
		database.executeWithArgs ("UPDATE library_items SET length = ?, progress = ? WHERE id = ?", length, progress, id);
	}
	
	/**
	 * Updates the download queue for a library item.
	 * @param id ID of the library item.
	 * @param queue download queue field.
	 */
	public synchronized void setQueue (long id, long queue) {
		// Queue values: positive is the position in the queue, 0 means not queued, and enqueue
		// sets -1 for an item with no file.
		database.executeWithArgs ("UPDATE library_items SET queue = ? WHERE id = ?", queue, id);
	}
	
	/**
	 * Saves a library catalog.
	 * @param parser source of new catalog.
	 */
	public synchronized void saveCatalog (ManifestParser parser) {
		if (null == parser)
			throw new NullPointerException ();
		
		// Compare the catalog to the previous catalog and calculate the
		// new priority for any new items.
		List <LibraryItem> catalog = parser.getItems ();
		// newPriorities holds one entry per catalog position, so an index into catalog also
		// indexes this list.
		List <Integer> newPriorities = new ArrayList<Integer> ();
		List <Integer> indexesNewAdditions = new ArrayList<Integer> ();
		for (int i = 0, nCount = catalog.size (); i < nCount; i++) {
			LibraryItem item = catalog.get (i);
			
			// Check if we already have the old item in our previous catalog.
			Cursor cur = database.query (
				"SELECT priority FROM library_catalog WHERE name = ? AND version = ?"
				, new String [] { item.getName (), item.getVersion () });
			try {
				if (cur.moveToNext ()) {
					// Existing item --- Keep the same priority.
					newPriorities.add (cur.getInt (0));
				} else {
					// New item --- Base the priority on the catalog and save
					// the index.
					indexesNewAdditions.add (i);
					// A new item gets at least priority 2: catalog priority 1 becomes 2, and 3
					// stays 3.
					newPriorities.add (Math.max (item.getPriority (), 2));
				}
			} finally {
				cur.close ();
			}
		}
		
		if (indexesNewAdditions.size () > 0) {
			// Update the new priority information.
			for (int idx : indexesNewAdditions) {
				// idx is a catalog position, so it selects the matching entry in newPriorities.
				catalog.get (idx).setPriority (newPriorities.get (idx));
			}
		} else {
			// Use the new priority data as-is from the catalog.
			for (int i = 0, nCount = catalog.size (); i < nCount; i++) {
				catalog.get (i).setPriority (newPriorities.get (i));
			}
		}
		
		// Write the new catalog.
		database.beginTransaction ();
		// Delete and inserts run in one transaction. If any insert throws, endTransaction runs
		// without the success mark and the old catalog stays.
		try {
			// Remove the old catalog.
			database.execute ("DELETE FROM library_catalog");

			// Add the new catalog entries.
			for (LibraryItem item : catalog) {
				database.executeWithArgs (
					"INSERT INTO library_catalog "
					+ "(name, title, author, version, link, icon, file, type, blurb"
					+ ", package, category, priority)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
					, item.getName ()
					, item.getTitle ()
					, item.getAuthor ()
					, item.getVersion ()
					, item.getLink ()
					, item.getIcon ()
					, item.getFile ()
					, item.getType ()
					, item.getBlurb ()
					, item.getPackageName ()
					, item.getCategory ()
					, item.getPriority ());
			}

			// Must stay the last step inside the try, so that only a complete write is committed.
			database.markTransactionSuccessful ();
		} finally {
			database.endTransaction ();
		}
	}
	
	/**
	 * Returns the absolute path of the cache file for the specified
	 * library item.
	 */
	public synchronized File getCacheFile (String name, String version) {
		if (name == null || version == null)
			throw new NullPointerException ();
		
		try {
			// Name and version are hashed back to back with no separator, so ("ab", "c") and ("a",
			// "bc") give the same file.
			MessageDigest hasher = MessageDigest.getInstance ("MD5");
			hasher.update (name.getBytes ("UTF-8"));
			hasher.update (version.getBytes ("UTF-8"));
			// The 32 uppercase hex characters of the digest name the entry under var/library.
			return new File (cacheDir, toHex (hasher.digest ()));
		} catch (Exception ex) {
			// Checked exceptions (a missing MD5 or UTF-8 support) are rethrown unchecked, so
			// callers need no handler.
			throw new IllegalStateException (ex);
		}
	}
	
	/**
	 * Saves an icon.
	 * @param name file name of the icon.
	 * @param data icon file data.
	 */
	public synchronized void saveIcon (String name, byte [] data) {
		if (null == name || null == data)
			throw new NullPointerException ();
		
		// OR REPLACE overwrites an icon with the same name and resets added to now, which restarts
		// its expiry.
		database.executeWithArgs ("INSERT OR REPLACE INTO library_icons (name, data, added) VALUES (?, ?, ?)", name, data, System.currentTimeMillis ());
	}
	
	/**
	 * Returns a list of all icons that the catalog refers to.
	 * 
	 * @return List of icon names.
	 */
	public synchronized Set <String> getIconNames () {
		Set <String> names = new LinkedHashSet<String> ();
		// UNION already drops duplicates across both tables. Null and empty names are filtered out
		// below.
		Cursor cur = database.query (
			"SELECT DISTINCT icon FROM library_items"
			+ " UNION SELECT DISTINCT icon FROM library_catalog"
			+ " ORDER BY icon");
		try {
			while (cur.moveToNext ()) {
				final String name = cur.getString (0);
				if (null != name && name.length () > 0) {
					names.add (name);
				}
			}
		} finally {
			cur.close ();
		}
		return names;
	}
	
	/**
	 * Removes icons from the database that the catalog no longer refers to.
	 */
	public synchronized void removeUnusedIcons () {
		// Names come from both library_items and library_catalog, so icons of downloaded items
		// survive after those items leave the catalog.
		Set <String> usedIcons = getIconNames ();		
		Set <String> unusedIcons = new LinkedHashSet<String> ();

		Cursor cur = database.query ("SELECT name FROM library_icons ORDER BY name");
		try {
			while (cur.moveToNext ()) {
				final String name = cur.getString (0);
				if (!usedIcons.contains (name)) {
					unusedIcons.add (name);
				}
			}
		} finally {
			cur.close ();
		}
		
		// Deletion happens after the cursor is closed, one name at a time.
		for (String name : unusedIcons) {
			database.executeWithArgs ("DELETE FROM library_icons WHERE name = ?", name);
		}
	}
	
	/**
	 * Returns a set of icons older than the expiration period,
	 * including icons that have not been stored yet.
	 * 
	 * @return Set of icons.
	 */
	public synchronized Set <String> getExpiredIcons () {
		Set <String> expiredIcons = new LinkedHashSet<String> ();
		
		// Retrieve icon cache expiration from registers.
		String cfgDays = database.getProperty ("library_icon_cache_days");
		final int CFG_DEFAULT_CACHE_DAYS = 7;
		// cacheDays is a long, so the product below is computed in long arithmetic. With int
		// arithmetic, 25 days would overflow (2,160,000,000 ms). The default of 7 days is
		// 604,800,000 ms.
		long cacheDays = AppInfo.parseInt (cfgDays, CFG_DEFAULT_CACHE_DAYS);

		// Calculate expiration timestamp.
		long expirationTime = System.currentTimeMillis ()
			- cacheDays * 24 * 60 * 60 * 1000;

		// Check each icon's age.
		for (String name : getIconNames ()) {
			// Starts as expired, so a name with no stored row is reported and can be fetched.
			String expired = name;
			Cursor cur = database.query (
				"SELECT added FROM library_icons WHERE name = ?"
				, new String [] { name });
			try {
				if (cur.moveToNext ()) {
					long added = cur.getLong (0);
					// An icon added exactly at expirationTime still counts as fresh.
					if (added >= expirationTime) {
						expired = null;
					}
				}
				if (null != expired) {
					expiredIcons.add (expired);
				}
			} finally {
				cur.close ();
			}
		}

		return expiredIcons;
	}
	
	/**
	 * Returns true if the application and version are installed.
	 * @param packageName name of the application package.
	 * @param version minimum version of the application package.
	 * @return true when the application/version is installed.
	 */
	public synchronized boolean isInstalled (String packageName, String version) {
		if (packageName == null || version == null)
			throw new NullPointerException ();
		
		// An empty package name means there is no app to check.
		if (packageName.length () == 0)
			return false;
		
		boolean pass = false;
		
		// The name may be qualified with the minimum version code in the
		// following format: {package name}/{version code}
		final int minVersionCode;
		// "pkg/42" splits into package "pkg" and minimum code 42. A suffix that parses to 0 or
		// less falls back to comparing versionName.
		final int nSplitAt = packageName.indexOf ('/');
		if (nSplitAt >= 0) {
			minVersionCode = AppInfo.parseInt (packageName.substring (nSplitAt + 1), 0);
			packageName = packageName.substring (0, nSplitAt);
		} else {
			minVersionCode = 0;
		}
		
		// Compare version numbers.
		try {
			// getPackageInfo throws when the package is not installed, which leaves pass false.
			PackageInfo info = context.getPackageManager ().getPackageInfo (packageName, 0);
			if (minVersionCode > 0) {
				// In this branch the version argument is ignored; only versionCode counts.
				pass = (info.versionCode >= minVersionCode);
			} else {
				// This requires an exact string match with versionName.
				pass = version.equals (info.versionName);
			}
		} catch (Exception ex) {
			// Exception probably means the specified app isn't installed.
		}
		
		return pass;
	}
	
	/**
	 * Returns the library item.
	 */
	public synchronized LibraryItem getCatalogItem (String name, String version) {
		if (null == name || null == version)
			throw new NullPointerException ();
		
		LibraryItem item = null;
		Cursor cur = database.query (
			"SELECT id, name, title, author, version, link, icon"
			+ ", file, type, blurb, package, category, priority"
			+ " FROM library_catalog"
			+ " WHERE name = ? AND version = ?"
			, new String [] { name, version });
		try {
			if (cur.moveToNext ()) {
				item = new LibraryItem ();
				item.setId (cur.getLong (0));
				item.setName (cur.getString (1));
				item.setTitle (cur.getString (2));
				item.setAuthor (cur.getString (3));
				item.setVersion (cur.getString (4));
				item.setLink (cur.getString (5));
				item.setIcon (cur.getString (6));
				item.setFile (cur.getString (7));
				item.setType (cur.getString (8));
				item.setBlurb (cur.getString (9));
				item.setPackageName (cur.getString (10));
				item.setCategory (cur.getString (11));
				item.setPriority (cur.getInt (12));
				// The note carries the label for the stored priority.
				item.setNote (getPriorityLabel (item.getPriority ()));
			}
		} finally {
			cur.close ();
		}
		return item;
	}
	
	/**
	 * Returns the next library item to process.
	 */
	public synchronized LibraryItem getNextQueued () {
		LibraryItem item = null;
		Cursor cur = database.query (
			"SELECT id, name, version, link, file"
			+ " FROM library_items"
			+ " WHERE queue > 0 ORDER BY queue LIMIT 1");
		try {
			if (cur.moveToNext ()) {
				item = new LibraryItem ();
				item.setId (cur.getLong (0));
				item.setName (cur.getString (1));
				item.setVersion (cur.getString (2));
				item.setLink (cur.getString (3));
				item.setFile (cur.getString (4));
			}
		} finally {
			cur.close ();
		}
		return item;
	}

	/**
	 * Returns the library item.
	 */
	public synchronized LibraryItem getItem (String name, String version) {
		if (null == name || null == version)
			throw new NullPointerException ();
		
		LibraryItem item = null;
		Cursor cur = database.query (
			"SELECT id, name, title, author, version, link, icon"
			+ ", file, type, blurb, package, category, priority"
			+ ", queue, length, progress"
			+ " FROM library_items"
			+ " WHERE name = ? AND version = ?"
			, new String [] { name, version });
		try {
			if (cur.moveToNext ()) {
				item = new LibraryItem ();
				item.setId (cur.getLong (0));
				item.setName (cur.getString (1));
				item.setTitle (cur.getString (2));
				item.setAuthor (cur.getString (3));
				item.setVersion (cur.getString (4));
				item.setLink (cur.getString (5));
				item.setIcon (cur.getString (6));
				item.setFile (cur.getString (7));
				item.setType (cur.getString (8));
				item.setBlurb (cur.getString (9));
				item.setPackageName (cur.getString (10));
				item.setCategory (cur.getString (11));
				item.setPriority (cur.getInt (12));
				item.setQueue (cur.getLong (13));
				item.setLength (cur.getLong (14));
				item.setProgress (cur.getLong (15));
			}
		} finally {
			cur.close ();
		}
		return item;
	}
	
	/**
	 * Returns a list of items either in the download queue or previously
	 * downloaded.
	 * @return the full list.
	 */
	public synchronized List <LibraryItem> getItems () {
		List <LibraryItem> ret = new ArrayList<LibraryItem> ();
		List <LibraryItem> installedItems = new ArrayList<LibraryItem> ();
		Cursor cur = database.query (
			"SELECT id, name, title, author, version, link, icon"
			+ ", file, type, blurb, package, category, priority"
			+ ", queue, length, progress"
			+ " FROM library_items"
			+ " ORDER BY title, id");
		try {
			while (cur.moveToNext ()) {
				LibraryItem item = new LibraryItem ();

				item.setId (cur.getLong (0));
				item.setName (cur.getString (1));
				item.setTitle (cur.getString (2));
				item.setAuthor (cur.getString (3));
				item.setVersion (cur.getString (4));
				item.setLink (cur.getString (5));
				item.setIcon (cur.getString (6));
				item.setFile (cur.getString (7));
				item.setType (cur.getString (8));
				item.setBlurb (cur.getString (9));
				item.setPackageName (cur.getString (10));
				item.setCategory (cur.getString (11));
				item.setPriority (cur.getInt (12));
				item.setQueue (cur.getLong (13));
				item.setLength (cur.getLong (14));
				item.setProgress (cur.getLong (15));
				
				// Annotate library item.
				if (item.getPackageName ().length () > 0 && item.getQueue () < 0) {
					item.setNote (context.getString (R.string.library_install_ready));
				}

				// Installed items are collected here and deleted only after the cursor is closed.
				if (isInstalled (item.getPackageName (), item.getVersion ())) {
					// Item already installed.
					installedItems.add (item);
				} else {
					// Item to show in list.
					ret.add (item);
				}
			}
		} finally {
			cur.close ();
		}
		
		// Remove installed apps from the database.
		for (LibraryItem item : installedItems) {
			// deleteItem also removes the item's cache directory. The nested synchronized call is
			// allowed because the lock is reentrant.
			deleteItem (item.getName (), item.getVersion ());
		}
		
		return ret;
	}
	
	/**
	 * Enqueues an item out of the available catalog.
	 * @param name library item name.
	 * @param version library item version.
	 */
	public synchronized void enqueue (String name, String version) {
		if (name == null || version == null)
			throw new NullPointerException ();
		
		// Move the item from the catalog to the queue.
		Cursor cur = database.query (
			"SELECT name, title, author, version, link, icon"
			+ ", file, type, blurb, package, category, priority"
			+ " FROM library_catalog"
			+ " WHERE name = ? AND version = ?"
			, new String [] { name, version });
		try {
			if (cur.moveToNext ()) {
				// OR IGNORE skips the insert when it would break a table constraint. New rows
				// start with queue 0. The two updates that follow must stay in this order: the
				// first sets -1 for an item with no file, and the second only touches rows still
				// at queue 0.
				database.executeWithArgs (
					"INSERT OR IGNORE INTO library_items"
					+ " (name, title, author, version, link, icon, file, type, blurb"
					+ ", package, category, priority, queue, length, progress)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0)"
					, cur.getString (0)
					, cur.getString (1)
					, cur.getString (2)
					, cur.getString (3)
					, cur.getString (4)
					, cur.getString (5)
					, cur.getString (6)
					, cur.getString (7)
					, cur.getString (8)
					, cur.getString (9)
					, cur.getString (10)
					, cur.getLong (11));
			}
		} finally {
			// The queue update below appends to the end of the queue: with a max of 3 the item
			// gets 4, and with all zeros it gets 1.
			cur.close ();
		}
		
		// Item without a file gets queue -1.
		database.executeWithArgs (
			"UPDATE library_items SET queue = -1 WHERE"
			+ " name = ? AND version = ? AND LENGTH(file) = 0"
			, name
			, version);
		
		// Valid item gets queued up.
		database.executeWithArgs (
			"UPDATE library_items"
			+ " SET queue = (SELECT MAX(queue) FROM library_items) + 1"
			+ " WHERE name = ? AND version = ? AND queue = 0"
			, name
			, version);
	}

	/**
	 * Returns a list of library items that have not been downloaded.
	 */
	public synchronized List <LibraryItem> getCatalogItems () {
		List <LibraryItem> ret = new ArrayList<LibraryItem> ();
		Cursor cur = database.query (
			"SELECT id, name, title, author, version, link, icon"
			+ ", file, type, blurb, package, category, priority"
			+ " FROM library_catalog"
			+ " ORDER BY priority DESC, id");
		try {
			while (cur.moveToNext ()) {
				LibraryItem item = new LibraryItem ();

				item.setId (cur.getLong (0));
				item.setName (cur.getString (1));
				item.setTitle (cur.getString (2));
				item.setAuthor (cur.getString (3));
				item.setVersion (cur.getString (4));
				item.setLink (cur.getString (5));
				item.setIcon (cur.getString (6));
				item.setFile (cur.getString (7));
				item.setType (cur.getString (8));
				item.setBlurb (cur.getString (9));
				item.setPackageName (cur.getString (10));
				item.setCategory (cur.getString (11));
				item.setPriority (cur.getInt (12));
				item.setNote (getPriorityLabel (item.getPriority ()));

				// An item already in library_items, whether queued or downloaded, is not offered
				// again.
				if (hasItem (item.getName (), item.getVersion ())) {
					// Already downloaded this item.
					continue;
				}
				
				if (isInstalled (item.getPackageName (), item.getVersion ())) {
					// Already installed.
					continue;
				}
				
				// This item is available (not downloaded or installed).
				ret.add (item);
			}
		} finally {
			cur.close ();
		}
		
		return ret;
	}
	
	/**
	 * Returns true if the specified item has been cached.
	 * @param name
	 * @param version
	 * @return true if the item is cached.
	 */
	public synchronized boolean hasItem (String name, String version) {
		if (null == name || null == version)
			throw new NullPointerException ();
		
		boolean hasItem = false;
		Cursor cur = database.query (
			"SELECT id FROM library_items WHERE name = ? AND version = ?"
			, new String [] { name, version });
		try {
			if (cur.moveToNext ()) {
				hasItem = true;
			}
		} finally {
			cur.close ();
		}
		
		return hasItem;
	}
	
	/**
	 * Removes the specified library item.
	 * @param name library item name.
	 * @param version library item version.
	 */
	public synchronized void deleteItem (String name, String version) {
		if (null == name || null == version)
			throw new NullPointerException ();
		
		database.executeWithArgs (
			"DELETE FROM library_items WHERE name = ? AND version = ?"
			, name
			, version);
		// The row goes first, then the files. The path comes from the same name and version hash.
		deleteRecursive (getCacheFile (name, version));
	}

	/**
	 * Removes the specified library item from the download queue.
	 * @param name library item name.
	 * @param version library item version.
	 */
	public synchronized void dequeue (String name, String version) {
		if (null == name || null == version)
			throw new NullPointerException ();
		
		// Only positive queue values are reset; an item at -1 keeps that value.
		database.executeWithArgs (
			"UPDATE library_items SET queue = 0 WHERE name = ? AND version = ? AND queue > 0"
			, name
			, version);
	}
}
