/*
 * Builds one email account's settings from PolicySettings, where each key is the given prefix plus
 * a fixed suffix. The constructor reads each key in turn, checks it, and stores it, so the getters
 * only return values that already passed those checks. A required string that reads as empty, or a
 * value that fails to parse or falls out of range, throws SdkException naming the full key.
 * Optional keys keep the default set at the top of the constructor when their value is empty.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class EmailAccount {
	/**
	 * Source of every value read by the constructor; keys are looked up here only during
	 * construction.
	 */
	final PolicySettings settings;
	
	private String name;
	private String version;
	private String emailAddress;
	private String signatureText;
	private boolean notifyOnEmail;
	private String incomingProtocol;
	private String incomingServer;
	private int incomingPort;
	private String incomingUsername;
	private String incomingPassword;
	private boolean incomingUseSsl;
	private boolean incomingUseTls;
	private boolean incomingTrustAll;
	private String outgoingProtocol;
	private String outgoingServer;
	private int outgoingPort;
	private String outgoingUsername;
	private String outgoingPassword;
	private boolean outgoingUseSsl;
	private boolean outgoingUseTls;
	private boolean outgoingTrustAll;
	
	/**
	 * Checks run in field order and stop at the first failure, so only that key is reported; with
	 * prefix "mail1" and an empty name, the message is "Missing Value: mail1_name".
	 */
	EmailAccount(PolicySettings settings, String prefix) {
		this.settings = settings;
		// Defaults are assigned first: the booleans stay false unless their key holds a value, and
		// the ports stay 0 only until they are parsed below.
		this.name = null;
		this.version = null;
		this.emailAddress = null;
		this.signatureText = null;
		this.notifyOnEmail = false;
		this.incomingProtocol = null;
		this.incomingServer = null;
		this.incomingPort = 0;
		this.incomingUsername = null;
		this.incomingPassword = null;
		this.incomingUseSsl = false;
		this.incomingUseTls = false;
		this.incomingTrustAll = false;
		this.outgoingProtocol = null;
		this.outgoingServer = null;
		this.outgoingPort = 0;
		this.outgoingUsername = null;
		this.outgoingPassword = null;
		this.outgoingUseSsl = false;
		this.outgoingUseTls = false;
		this.outgoingTrustAll = false;
		// An empty string counts as a missing value for every required key.
		this.name = this.settings.getString(prefix + "_name");
		if (this.name.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_name");

		this.version = this.settings.getString(prefix + "_version");
		if (this.version.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_version");

		this.emailAddress = this.settings.getString(prefix + "_email_address");
		if (this.emailAddress.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_email_address");

		// Optional and stored as read, so it may be empty.
		this.signatureText = this.settings.getString(prefix + "_signature_text");

		// An empty value keeps the false default; a parse failure from AppInfo.toBoolean
		// (IllegalArgumentException) is reported as an invalid value for this key.
		try {
			String value = this.settings.getString(prefix + "_notify_on_email");
			if (value.length() > 0)
				this.notifyOnEmail = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_notify_on_email");
		}

		this.incomingProtocol = this.settings.getString(prefix + "_incoming_protocol");
		if (this.incomingProtocol.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_incoming_protocol");

		this.incomingServer = this.settings.getString(prefix + "_incoming_server");
		if (this.incomingServer.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_incoming_server");

		// The port has no empty-value default; the value goes straight to AppInfo.toInt. The range
		// check reuses NumberFormatException so that "0" or "70000" gives the same "Invalid Value"
		// message as text that does not parse.
		try {
			this.incomingPort = AppInfo.toInt(this.settings.getString(prefix + "_incoming_port"));
			if (this.incomingPort < 1 || this.incomingPort > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_incoming_port");
		}

		this.incomingUsername = this.settings.getString(prefix + "_incoming_username");
		if (this.incomingUsername.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_incoming_username");

		// Not required, so an empty password is accepted and stored unchanged.
		this.incomingPassword = this.settings.getString(prefix + "_incoming_password");

		// The SSL and TLS flags are read independently, so both can be true at once.
		try {
			String value = this.settings.getString(prefix + "_incoming_use_ssl");
			if (value.length() > 0)
				this.incomingUseSsl = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_incoming_use_ssl");
		}

		try {
			String value = this.settings.getString(prefix + "_incoming_use_tls");
			if (value.length() > 0)
				this.incomingUseTls = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_incoming_use_tls");
		}

		try {
			String value = this.settings.getString(prefix + "_incoming_trust_all");
			if (value.length() > 0)
				this.incomingTrustAll = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_incoming_trust_all");
		}

		// The outgoing side follows the incoming rules: protocol, server and username are
		// required, the port must be in 1 to 65535, and the password and flags are optional.
		this.outgoingProtocol = this.settings.getString(prefix + "_outgoing_protocol");
		if (this.outgoingProtocol.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_outgoing_protocol");

		this.outgoingServer = this.settings.getString(prefix + "_outgoing_server");
		if (this.outgoingServer.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_outgoing_server");

		try {
			// Same range rule as the incoming port; for example, "587" passes and "-1" is reported
			// as invalid.
			this.outgoingPort = AppInfo.toInt(this.settings.getString(prefix + "_outgoing_port"));
			if (this.outgoingPort < 1 || this.outgoingPort > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_outgoing_port");
		}

		this.outgoingUsername = this.settings.getString(prefix + "_outgoing_username");
		if (this.outgoingUsername.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_outgoing_username");

		this.outgoingPassword = this.settings.getString(prefix + "_outgoing_password");

		try {
			String value = this.settings.getString(prefix + "_outgoing_use_ssl");
			if (value.length() > 0)
				this.outgoingUseSsl = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_outgoing_use_ssl");
		}

		try {
			String value = this.settings.getString(prefix + "_outgoing_use_tls");
			if (value.length() > 0)
				this.outgoingUseTls = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_outgoing_use_tls");
		}

		try {
			String value = this.settings.getString(prefix + "_outgoing_trust_all");
			if (value.length() > 0)
				this.outgoingTrustAll = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_outgoing_trust_all");
		}
	}
	
	/**
	 * Never empty once construction succeeds, because an empty name throws.
	 */
	public String getName() {
		return this.name;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getEmailAddress() {
		return this.emailAddress;
	}
	
	/**
	 * May be an empty string, since the signature is optional.
	 */
	public String getSignatureText() {
		return this.signatureText;
	}
	
	public boolean isNotifyOnEmail() {
		return this.notifyOnEmail;
	}
	
	public String getIncomingProtocol() {
		return this.incomingProtocol;
	}
	
	public String getIncomingServer() {
		return this.incomingServer;
	}
	
	/**
	 * Always between 1 and 65535 in a constructed object.
	 */
	public int getIncomingPort() {
		return this.incomingPort;
	}
	
	public String getIncomingUsername() {
		return this.incomingUsername;
	}
	
	/**
	 * May be empty; only its presence is read, and its content is not checked.
	 */
	public String getIncomingPassword() {
		return this.incomingPassword;
	}
	
	public boolean isIncomingUseSsl() {
		return this.incomingUseSsl;
	}
	
	public boolean isIncomingUseTls() {
		return this.incomingUseTls;
	}
	
	public boolean isIncomingTrustAll() {
		return this.incomingTrustAll;
	}
	
	public String getOutgoingProtocol() {
		return this.outgoingProtocol;
	}
	
	public String getOutgoingServer() {
		return this.outgoingServer;
	}
	
	public int getOutgoingPort() {
		return this.outgoingPort;
	}
	
	public String getOutgoingUsername() {
		return this.outgoingUsername;
	}
	
	/**
	 * May be empty, as with the incoming password.
	 */
	public String getOutgoingPassword() {
		return this.outgoingPassword;
	}
	
	public boolean isOutgoingUseSsl() {
		return this.outgoingUseSsl;
	}
	
	public boolean isOutgoingUseTls() {
		return this.outgoingUseTls;
	}
	
	/**
	 * False unless the key was set to a true value.
	 */
	public boolean isOutgoingTrustAll() {
		return this.outgoingTrustAll;
	}
}
