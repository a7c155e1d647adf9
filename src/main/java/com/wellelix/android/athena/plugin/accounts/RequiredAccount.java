/*
 * One required account read from configuration under a base key. <key>_type is mandatory, and an
 * empty value throws SdkException. <key>_name is a wildcard pattern, where empty means any name,
 * and <key>_help is the prompt text passed to AccountsActivity.
 */
package com.wellelix.android.athena.plugin.accounts;

import com.wellelix.android.athena.core.SdkException;

public class RequiredAccount {
	
	final RequiredAccounts owner;
	
	private String type = null;
	private String name = null;
	private String help = null;
	
	RequiredAccount(RequiredAccounts owner, String key) {
		this.owner = owner;
		this.type = owner.getString(key + "_type");
		if (type.length() == 0) throw new SdkException("Missing Value: " + key + "_type");
		name = owner.getString(key + "_name");
		help = owner.getString(key + "_help");
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getHelp() {
		return help;
	}
	
	@Override
	public String toString() {
		// Type "com.x" with name "work*" gives "com.x/work*", while an empty name gives just
		// "com.x".
		String rc = type;
		if (name.length() > 0) {
			rc += "/" + name;
		}
		return rc;
	}
}
