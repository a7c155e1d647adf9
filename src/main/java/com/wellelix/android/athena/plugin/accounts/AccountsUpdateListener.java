/*
 * Forwards Android account-change callbacks to AccountsManager, which rebuilds the notification
 * with lights and sound on each update. The listener registers itself on construction without an
 * immediate callback, and any failure to register or unregister is ignored.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

class AccountsUpdateListener implements OnAccountsUpdateListener {
	
	final AccountsManager accountsManager;
	
	public AccountsUpdateListener(AccountsManager accountsManager) {
		this.accountsManager = accountsManager;
		try {
			accountsManager.accountManager.addOnAccountsUpdatedListener(this, null, false);
		} catch (Exception e) {
		}
	}
	
	public void unregister() {
		try {
			accountsManager.accountManager.removeOnAccountsUpdatedListener(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		accountsManager.showNotification(false);
	}
}
