/*
 * Sorts authenticator descriptions by type ignoring case, so "COM.A" comes before "com.b";
 * AccountsManager uses it to order the authenticator list.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.AuthenticatorDescription;

import java.util.Comparator;

class AuthenticatorComparator implements Comparator {
	
	final AccountsManager accountsManager;
	
	AuthenticatorComparator(AccountsManager accountsManager) {
		this.accountsManager = accountsManager;
	}
    
    public int compareTypes(AuthenticatorDescription left, AuthenticatorDescription right) {
        return left.type.compareToIgnoreCase(right.type);
    }

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareTypes((AuthenticatorDescription)obj1, (AuthenticatorDescription)obj2);
	}
}
