/*
 * Reads the message limit from the key namespace plus "_message_limit", keeping 10 when the value
 * is empty and turning any unparsable or out-of-range value into an SdkException naming that key.
 */
package com.wellelix.android.athena.plugin.messenger;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Messenger options read from the settings
 */
public class MessageOptions {
	final MessengerSettings settings;
	private int limit = 10;
	/** Create options instance */
	MessageOptions(MessengerSettings settings, String namespace) {
		this.settings = settings;
		this.limit = 10;
		try {
			String value = settings.getString(namespace+"_message_limit");
			if(value.length() > 0) {
				this.limit = AppInfo.parseInteger(value);
				// A limit of 0 passes here, but MessageDatabase.addMessage later treats 0 as 10.
				if(this.limit < 0 || this.limit > 100)
					throw new NumberFormatException();
			}
		}
		catch (IllegalArgumentException iae) {
			throw new SdkException("Invalid Value: "+
				namespace+"_message_limit");
		}
	}
	/** Get message limit */
	public int getLimit() {
		return this.limit;
	}
}
