/*
 * A read-only key/value view over the host's store that also owns the password policy option built
 * on it. Reads pass straight to the wrapped store. A null store is rejected at construction,
 * before the option is created.
 */
package com.wellelix.android.athena.plugin.policy;

import com.wellelix.android.athena.core.KeyValueStore;

class PolicyConfig implements KeyValueStore
{
	private KeyValueStore delegate = null;

	private PasswordPolicy	option = null;
	
	public PolicyConfig(KeyValueStore preferences)
	{
		if (preferences == null)
			throw new NullPointerException();

		delegate = preferences;
		
		option = new PasswordPolicy(this, "plugin_policy_option");
	}

	public PasswordPolicy getOption()
	{
		return option;
	}
	
	@Override
	public String getString(String name)
	{
		return delegate.getString(name);
	}

	@Override
	public String[] getStrings(String name)
	{
		return delegate.getStrings(name);
	}
}
