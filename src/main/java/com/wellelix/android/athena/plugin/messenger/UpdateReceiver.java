/*
 * Relays update broadcasts to MessengerController.updateNotification for as long as it stays
 * registered; the constructor registers it, and unregister removes it.
 */
package com.wellelix.android.athena.plugin.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Receiver for messenger update broadcasts */
class UpdateReceiver extends BroadcastReceiver
{
	final MessengerController owner;
	/** Create and register the update receiver */
	public UpdateReceiver(MessengerController owner) {
		this.owner = owner;
		IntentFilter filter = new
			IntentFilter("com.wellelix.android.athena.plugin.messenger.MessengerEngine.ACTION_UPDATE");
		// Senders must hold the package's BROADCAST permission, so apps without it cannot drive
		// the notification.
		owner.context.registerReceiver(this, filter,
			owner.context.getPackageName() + ".permission.BROADCAST", null);
	}
	/** Unregister receiver */
	public void unregister() {
		// Any exception from unregistering, such as for a receiver that is not registered, is
		// swallowed.
		try {
			owner.context.unregisterReceiver(this);
		}
		catch(Exception err) { /* Ignore */ }
	}
	/** @see BroadcastReceiver#onReceive(Context, Intent) */
	@Override public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if(action.equals("com.wellelix.android.athena.plugin.messenger.MessengerEngine.ACTION_UPDATE")) {
			// A missing quiet extra defaults to false, so the refresh alerts.
			owner.updateNotification(intent.getBooleanExtra("quiet", false));
		}
	}
}
