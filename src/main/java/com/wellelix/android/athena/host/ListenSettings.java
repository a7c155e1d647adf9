/*
 * Reads the inbound listener settings from HostConfig under keys such as host_listen_server_port.
 * An empty port leaves all three values at zero. Otherwise the port, session limit and idle
 * timeout are all required and range-checked, and any violation aborts with an SdkException naming
 * the key.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Captures configuration options for inbound events.
 */
public class ListenSettings {

	// PRIVATE MEMBERS

	final HostConfig host;

	private int port = 0;
	private int maxSessions = 0;
	private int idleTimeout = 0;

	// CONSTRUCTOR - create a new instance

	/** Loads the configuration from a set of parameters. */
	ListenSettings(HostConfig host, String base) {
		String key, value;
		this.host = host;

		// Listen Port
		key = base + "_server_port";
		try {
			value = host.getString(key);
			// Without a port the remaining settings are not read.
			if (value.length() == 0)
				return;
			port = AppInfo.parseInt(value);
			// An out-of-range number is thrown as NumberFormatException so it reports the same
			// message as a value that cannot be parsed.
			if (port < 1 || port > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

		// Maximum Sessions
		try {
			key = base + "_max_sessions";
			maxSessions = AppInfo.parseInt(host.getString(key));
			if (maxSessions < 1 || maxSessions > 32)
				throw new NumberFormatException();
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

		// Idle Timeout
		try {
			key = base + "_idle_timeout";
			idleTimeout = AppInfo.parseInt(host.getString(key));
			if (idleTimeout < 1 || idleTimeout > 3600)
				throw new NumberFormatException();
			// Stored in milliseconds: 300 seconds becomes 300000. The 3600 limit keeps the product
			// well inside the int range.
			idleTimeout *= 1000;
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

	}

	// PUBLIC METHODS

	/** Returns the listen port. */
	public int getPort() {
		return port;
	}

	/** Returns the maximum number of concurrent sessions. */
	public int getMaxSessions() {
		return maxSessions;
	}

	/** Returns the idle timeout in milliseconds. */
	public int getIdleTimeout() {
		return idleTimeout;
	}

}
