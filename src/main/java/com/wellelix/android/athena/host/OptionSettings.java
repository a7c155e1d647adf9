/*
 * Reads the host options from HostConfig under keys such as host_option_wake_interval. Numeric
 * options are optional: an empty value keeps the field's default, while a value that cannot be
 * parsed or is out of range aborts with an SdkException naming the key. String options are copied
 * as they are and are empty when absent.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Captures configuration options for the Mobile Host.
 */
public class OptionSettings {

	// PRIVATE MEMBERS

	final HostConfig host;

	private int wakeInterval = 0;
	private int wakeDuration = 0;
	private String trustedCerts = null;
	private String libraryManifestUrl = null;
	/**
	 * This default is kept when the key is absent, and HostConfig copies the final number into
	 * HostDatabase.
	 */
	private int iconCacheDays = 7;
	private String c2dmSenderEmail = null;
	private String c2dmRegisterUrl = null;
	private String c2dmFeedbackUrl = null;
	private boolean restrictPhoneNumber = false;

	// CONSTRUCTOR - create a new instance

	/** Loads the configuration from a set of parameters. */
	OptionSettings(HostConfig host, String base) {
		String key, value;
		this.host = host;

		// Wake Interval
		key = base + "_wake_interval";
		try {
			value = host.getString(key);
			if (value.length() > 0) {
				wakeInterval = AppInfo.parseInt(value);
				// The allowed range is 0 to 86400, which is at most one day in the seconds unit
				// given on the getter.
				if (wakeInterval < 0 || wakeInterval > 86400)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

		// Wake Duration
		key = base + "_wake_duration";
		try {
			value = host.getString(key);
			if (value.length() > 0) {
				wakeDuration = AppInfo.parseInt(value);
				// The duration is checked against the interval read just before it, so these two
				// steps must stay in this order. For example, an interval of 600 allows durations
				// from 0 to 600, and with no interval set only a duration of 0 is accepted.
				if (wakeDuration < 0 || wakeDuration > wakeInterval)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

		// Trusted Certificates
		key = base + "_trusted_certs";
		trustedCerts = host.getString(key);

		// Library Manifest URL
		key = base + "_library_manifest_url";
		libraryManifestUrl = host.getString(key);

		// Icon Cache Duration
		key = base + "_library_icon_cache_days";
		try {
			value = host.getString(key);
			if (value.length() > 0) {
				iconCacheDays = AppInfo.parseInt(value);
				// Zero is accepted, only negative values are rejected, and there is no upper
				// bound.
				if (iconCacheDays < 0)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException ex) {
			throw new SdkException("Invalid Value: " + key);
		}

		// Sender Email
		key = base + "_c2dm_sender_email";
		c2dmSenderEmail = host.getString(key);

		// Register URL
		key = base + "_c2dm_register_url";
		c2dmRegisterUrl = host.getString(key);

		// Feedback URL
		key = base + "_c2dm_feedback_url";
		c2dmFeedbackUrl = host.getString(key);

		// Restrict Phone Number
		try {
			key = base + "_restrict_phonenumber";
			value = host.getString(key);
			// Boolean.parseBoolean yields true only for the text true, in any letter case, so
			// values such as yes or 1 leave the restriction off.
			restrictPhoneNumber = Boolean.parseBoolean(value);
		} catch (Exception ex) {
			restrictPhoneNumber = false;
		}
	}

	// PUBLIC METHODS

	/** Returns the wake interval in seconds. */
	public int getWakeInterval() {
		return wakeInterval;
	}

	/** Returns the wake duration in seconds. */
	public int getWakeDuration() {
		return wakeDuration;
	}

	/** Returns the trusted root certificates. */
	public String getTrustedCerts() {
		return trustedCerts;
	}

	/** Returns the library manifest URL. */
	public String getLibraryManifestUrl() {
		return libraryManifestUrl;
	}

	/** Returns the default icon cache duration. */
	public int getIconCacheDays() {
		return iconCacheDays;
	}

	/** Returns the default C2DM sender email (optional). */
	public String getC2dmSenderEmail() {
		return c2dmSenderEmail;
	}

	/** Returns the default C2DM register URL (optional). */
	public String getC2dmRegisterUrl() {
		return c2dmRegisterUrl;
	}

	/** Returns the default C2DM feedback URL (optional). */
	public String getC2dmFeedbackUrl() {
		return c2dmFeedbackUrl;
	}

}
