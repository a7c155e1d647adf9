/*
 * Passing the activity to addAccount lets the account manager launch the authenticator's screens
 * itself. With no callback and no handler, the result is not observed here.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.view.View;

/**
 * Begin button: starts adding an account of the required type. The system runs the
 * authenticator's own screens on top of the activity.
 */
class BeginClickListener implements View.OnClickListener {
	
	final AccountsActivity activity;
	final String accountType;
	
	BeginClickListener(AccountsActivity activity, String accountType) {
		this.activity = activity;
		this.accountType = accountType;
	}

	@Override
	public void onClick(View view) {
		activity.accountManager.addAccount(accountType, null, null, null, activity, null, null);
	}
}
