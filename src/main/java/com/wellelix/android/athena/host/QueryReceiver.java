/*
 * Answers query broadcasts by having the updater call broadcastUpdate. Nothing is received until
 * register is called. register first calls unregister so that repeated calls never leave the
 * receiver registered twice, and unregister ignores the error raised when the receiver is not
 * registered.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives requests for information about the LibraryUpdater.
 */
class QueryReceiver extends BroadcastReceiver {

	final LibraryUpdater updater;
	
	QueryReceiver (LibraryUpdater updater) {
		this.updater = updater;
	}

	/**
	 * Registers this receiver to listen for queries.
	 */
	public void register () {
		unregister ();
		IntentFilter filter = new IntentFilter ("com.wellelix.android.athena.host.LibraryUpdater.ACTION_QUERY");
		// Only senders that hold the package's BROADCAST permission can deliver the query.
		updater.registerReceiver (this, filter, updater.getPackageName () + ".permission.BROADCAST", null);
	}
	
	/**
	 * Unregisters the receiver.
	 */
	public void unregister () {
		try {
			updater.unregisterReceiver (this);
		} catch (Exception ex) {
			// already unregistered
		}
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		// The action is checked again because onReceive can also get other intents.
		if (intent.getAction ().equals ("com.wellelix.android.athena.host.LibraryUpdater.ACTION_QUERY")) {
			updater.broadcastUpdate ();
		}
	}
}
