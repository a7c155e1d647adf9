/*
 * Parses the required-account list from the wrapped settings and otherwise passes key lookups
 * straight through to them. Other code can therefore read general configuration through this
 * object.
 */
package com.wellelix.android.athena.plugin.accounts;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.KeyValueStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequiredAccounts implements KeyValueStore {
	
	private KeyValueStore settings = null;
	private List accounts = null;
	
	public RequiredAccounts(KeyValueStore settings) {
		if (settings == null) throw new NullPointerException();
		this.settings = settings;
		accounts = new ArrayList();
		// Each listed token becomes a key prefix. A token "mail" makes RequiredAccount read
		// plugin_accounts_required_mail_type, _name and _help.
		String[] accountKeys = AppInfo.splitList(getString("plugin_accounts_required"));
		for (int x = 0; x < accountKeys.length; x += 1) {
			accounts.add(new RequiredAccount(this, "plugin_accounts_required_" + accountKeys[x]));
		}
		// Exposed read-only after construction, so callers such as AccountsManager copy the list
		// before removing entries.
		accounts = Collections.unmodifiableList(accounts);
	}

	@Override
	public String getString(String key) {
		return settings.getString(key);
	}
	
	public List getAccounts() {
		return accounts;
	}

	@Override
	public String[] getStrings(String key) {
		return settings.getStrings(key);
	}
}
