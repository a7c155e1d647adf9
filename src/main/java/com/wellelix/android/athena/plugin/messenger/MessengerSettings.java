package com.wellelix.android.athena.plugin.messenger;

import com.wellelix.android.athena.core.KeyValueStore;

/**
 * Settings for Messenger plugin
 */
public class MessengerSettings
	implements KeyValueStore {
	private KeyValueStore store = null;
	private MessageOptions options = null;
	/** Create settings with given Key/Value store */
	public MessengerSettings(KeyValueStore store) {
		// Rejected here so a missing store fails at construction rather than on first lookup.
		if(store == null)
			throw new NullPointerException();
		this.store = store;
		// Must follow the store assignment, since the options read their values through this
		// object.
		this.options = new MessageOptions(this, "plugin_messenger_option");
	}
	/** Get message options */
	public MessageOptions getOptions() {
		return this.options;
	}
	/** @see KeyValueStore#getString(String)*/
	@Override public String getString(String key) {
		return this.store.getString(key);
	}
	/** @see KeyValueStore#getStrings(String)*/
	@Override public String[] getStrings(String key) {
		return this.store.getStrings(key);
	}	
}
