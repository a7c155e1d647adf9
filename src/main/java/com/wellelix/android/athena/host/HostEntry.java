/*
 * Holds one host entry read from the HostConfig keys prefix_name, prefix_level and
 * prefix_password. The constructor throws SdkException when the name is empty or the level is not
 * a non-negative integer, while the password may be empty.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class HostEntry
{
// Private Variables:
	/*package*/ final HostConfig config;
	private String name = null;
	private int level = 0;
	private String password = null;
	
// Public Methods:
	public String getName() { return name; }
	public int getLevel() { return level; }
	public String getPassword() { return password; }
	
// Constructor:
	/*package*/ HostEntry(HostConfig config, String prefix)
	{
		this.config = config;
		
		this.name = config.getString(prefix + "_name");
		if (this.name.length() == 0) throw new SdkException("Missing Value: " + prefix + "_name");
		
		try
		{
			this.level = AppInfo.parseInt(config.getString(prefix + "_level"));
			// A negative level reuses the NumberFormatException path, so both bad cases report the
			// same Invalid Value message.
			if (this.level < 0) throw new NumberFormatException();
		}
		catch (NumberFormatException e) { throw new SdkException("Invalid Value: " + prefix + "_level"); }
		
		this.password = config.getString(prefix + "_password");
	}
}
