package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Class for Exchange account configuration
 * Each setting key is the given prefix followed by the suffix shown below.
 *
 * <b>name:</b>
 *     Exchange account name (String, required)
 *     Setting Key: {prefix}_name
 *
 * <b>version:</b>
 *     Version (String, required)
 *     Setting Key: {prefix}_version
 *
 * <b>email:</b>
 *     Email address of the user (String, required)
 *     Setting Key: {prefix}_email
 *
 * <b>server:</b>
 *     Server address of Exchange (String, required)
 *     Setting Key: {prefix}_server
 *
 * <b>domain:</b>
 *     Domain (String, required)
 *     Setting Key: {prefix}_domain
 *
 * <b>username:</b>
 *     Username for authentication (String, required)
 *     Setting Key: {prefix}_username
 *
 * <b>password:</b>
 *     Password for authentication (String)
 *     Setting Key: {prefix}_password
 *
 * <b>sender:</b>
 *     Alias for the email (String, defaults to the email address)
 *     Setting Key: {prefix}_sender
 *
 * <b>signature:</b>
 *     Signature string (String)
 *     Setting Key: {prefix}_signature
 *
 * <b>protocol:</b>
 *     ActiveSync protocol version (String, default '12.0')
 *     Setting Key: {prefix}_protocol
 *
 * <b>useSsl:</b>
 *     Whether to use SSL (Boolean, default 'true')
 *     Setting Key: {prefix}_use_ssl
 *
 * <b>useTls:</b>
 *     Whether to use TLS (Boolean, default 'true')
 *     Setting Key: {prefix}_use_tls
 *
 * <b>trustAll:</b>
 *     Whether to trust all certificates (Boolean, default 'false')
 *     Setting Key: {prefix}_trust_all
 *
 * <b>isDefault:</b>
 *     Whether to set the account as default (Boolean, default 'false')
 *     Setting Key: {prefix}_is_default
 *
 * <b>syncPeriod:</b>
 *     Sync period (Int between 1 and 5 inclusive, default 1)
 *     Setting Key: {prefix}_sync_period
 *
 * <b>syncInterval:</b>
 *     Sync interval (Int between -2 and 720 inclusive, default -1)
 *     Setting Key: {prefix}_sync_interval
 *
 * <b>peakDays:</b>
 *     Peak days bitfield (Int between 0 and 127 inclusive, default 62)
 *     Setting Key: {prefix}_peak_days
 *
 * <b>peakStart:</b>
 *     Peak start time, in minutes (Int between 0 and 1439 inclusive, default 480)
 *     Setting Key: {prefix}_peak_start
 *
 * <b>peakEnd:</b>
 *     Peak end time, in minutes (Int between 0 and 1439 inclusive, default 1020)
 *     Setting Key: {prefix}_peak_end
 *
 * <b>offpeakSync:</b>
 *     Off peak sync interval (Int between -2 and 720 inclusive, default -1)
 *     Setting Key: {prefix}_offpeak_sync
 *
 * <b>roamingSync:</b>
 *     Sync when roaming (Int between 0 and 1 inclusive, default 0)
 *     Setting Key: {prefix}_roaming_sync
 *
 * <b>maxDownload:</b>
 *     Maximum download mode (Int between 0 and 9 inclusive, default 0)
 *     Setting Key: {prefix}_max_download
 *
 * <b>certFilename:</b>
 *     Certificate file name (String)
 *     Setting Key: {prefix}_cert_filename
 *
 * <b>certPassword:</b>
 *     Certificate password (String)
 *     Setting Key: {prefix}_cert_password
 */
public class ExchangeAccount {
	final PolicySettings settings;

	private String name;
    private String version;

    private String email;
	private String server;
	private String domain;
    private String username;
    private String password;
	private String sender;
	private String signature;

    private String protocol;

	private boolean useSsl;
	private boolean useTls;
    private boolean trustAll;
	private boolean isDefault;

	private int syncPeriod;
	private int syncInterval;
	private int peakDays;
	private int peakStart;
	private int peakEnd;
	private int offpeakSync;
	private int roamingSync;
	private int maxDownload;
	private String certFilename;
	private String certPassword;

	/**
	 * Package-private. Throws SdkException naming the full key at the first missing or
	 * out-of-range value, so a constructed account always has every required field set and every
	 * number inside the ranges in the class comment.
	 */
	ExchangeAccount(PolicySettings settings, String prefix) {
		this.settings = settings;
        this.name = null;
        this.version = null;
        this.email = null;
        this.server = null;
        this.domain = null;
        this.username = null;
        this.password = null;
		this.sender = null;
        this.signature = null;
        this.protocol = null;
		// These are the defaults kept when an optional setting is empty; they must match the
		// defaults listed in the class comment.
		this.useSsl = true;
		this.useTls = true;
        this.trustAll = false;
		this.isDefault = false;
		this.syncPeriod = 1;
		this.syncInterval = -1;
		// 62 is binary 0111110: of the seven bits the 0 to 127 range allows, the lowest and
		// highest are clear and the five between are set.
		this.peakDays = 62;
		// 480 minutes is 8 hours and 1020 is 17 hours; 1439 is the last minute of a 24-hour day.
		this.peakStart = 480;
		this.peakEnd = 1020;
		this.offpeakSync = -1;
		this.roamingSync = 0;
		this.maxDownload = 0;
		this.certFilename = null;
		this.certPassword = null;
		this.name = this.settings.getString(prefix + "_name");
		if (this.name.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_name");

		this.version = this.settings.getString(prefix + "_version");
		if (this.version.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_version");

		this.email = this.settings.getString(prefix + "_email");
		if (this.email.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_email");

		this.server = this.settings.getString(prefix + "_server");
		if (this.server.length() == 0)
			throw new SdkException("Missing Value: " + prefix + "_server");

        this.domain = this.settings.getString(prefix + "_domain");
        if (this.domain.length() == 0)
            throw new SdkException("Missing Value: " + prefix + "_domain");

        this.username = this.settings.getString(prefix + "_username");
        if (this.username.length() == 0)
            throw new SdkException("Missing Value: " + prefix + "_username");

        // Password is optional and may be an empty string.
        this.password = this.settings.getString(prefix + "_password");

        // An empty sender is replaced by the email address, so this read must stay after the email
        // one.
        this.sender = this.settings.getString(prefix + "_sender");
        if (this.sender.length() == 0)
            this.sender = this.email;

        this.signature = this.settings.getString(prefix + "_signature");

        // An empty protocol becomes "12.0", the ActiveSync version default named in the class
        // comment.
        this.protocol = this.settings.getString(prefix + "_protocol");
        if (this.protocol.length() == 0)
            this.protocol = "12.0";

		// Unlike EmailAccount, SSL and TLS default to true here, so only an explicit false value
		// turns them off.
		try {
			String value = this.settings.getString(prefix + "_use_ssl");
			if (value.length() > 0)
				this.useSsl = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_use_ssl");
		}

		try {
			String value = this.settings.getString(prefix + "_use_tls");
			if (value.length() > 0)
				this.useTls = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_use_tls");
		}

        try {
            String value = this.settings.getString(prefix + "_trust_all");
            if (value.length() > 0)
                this.trustAll = AppInfo.toBoolean(value);
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_trust_all");
        }

		try {
			String value = this.settings.getString(prefix + "_is_default");
			if (value.length() > 0)
				this.isDefault = AppInfo.toBoolean(value);
		} catch (IllegalArgumentException e) {
			throw new SdkException("Invalid Value: " + prefix + "_is_default");
		}

		try {
			String value = this.settings.getString(prefix + "_sync_period");
			// Each numeric setting keeps its default when empty. An out-of-range number is
			// rethrown as NumberFormatException so it shares the catch and message with
			// unparseable text; e.g. a sync period of 6 fails and 5 passes.
			if (value.length() > 0) {
				this.syncPeriod = AppInfo.toInt(value);
				if (this.syncPeriod < 1 || this.syncPeriod > 5)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_sync_period");
		}

		try {
			String value = this.settings.getString(prefix + "_sync_interval");
			if (value.length() > 0) {
				this.syncInterval = AppInfo.toInt(value);
				// Range is -2 to 720 inclusive; the default -1 lies inside it.
				if (this.syncInterval < -2 || this.syncInterval > 720)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_sync_interval");
		}

		try {
			String value = this.settings.getString(prefix + "_peak_days");
			if (value.length() > 0) {
				this.peakDays = AppInfo.toInt(value);
				if (this.peakDays < 0 || this.peakDays > 127)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_peak_days");
		}

		try {
			String value = this.settings.getString(prefix + "_peak_start");
			if (value.length() > 0) {
				this.peakStart = AppInfo.toInt(value);
				// ">= 1440" gives the same bound as 1439 inclusive. Start and end are checked
				// separately, so an end earlier than the start is accepted.
				if (this.peakStart < 0 || this.peakStart >= 1440)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_peak_start");
		}

		try {
			String value = this.settings.getString(prefix + "_peak_end");
			if (value.length() > 0) {
				this.peakEnd = AppInfo.toInt(value);
				if (this.peakEnd < 0 || this.peakEnd >= 1440)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_peak_end");
		}

		try {
			String value = this.settings.getString(prefix + "_offpeak_sync");
			if (value.length() > 0) {
				this.offpeakSync = AppInfo.toInt(value);
				if (this.offpeakSync < -2 || this.offpeakSync > 720)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_offpeak_sync");
		}

		try {
			String value = this.settings.getString(prefix + "_roaming_sync");
			if (value.length() > 0) {
				this.roamingSync = AppInfo.toInt(value);
				if (this.roamingSync < 0 || this.roamingSync > 1)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_roaming_sync");
		}

		try {
			String value = this.settings.getString(prefix + "_max_download");
			if (value.length() > 0) {
				this.maxDownload = AppInfo.toInt(value);
				if (this.maxDownload < 0 || this.maxDownload > 9)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SdkException("Invalid Value: " + prefix + "_max_download");
		}

		// Certificate file name and password are optional and kept as read.
		this.certFilename = this.settings.getString(prefix + "_cert_filename");

		this.certPassword = this.settings.getString(prefix + "_cert_password");
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getVersion() {
		return this.version;
	}

    public String getEmail() {
        return this.email;
    }

    public String getServer() {
		return this.server;
	}

    public String getDomain() {
        return this.domain;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

	public String getSender() {
		return this.sender;
	}

    public String getSignature() {
        return this.signature;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public boolean isUseSsl() {
        return this.useSsl;
    }

    public boolean isUseTls() {
        return this.useTls;
    }

    public boolean isTrustAll() {
        return this.trustAll;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public int getSyncPeriod() {
        return this.syncPeriod;
    }

    public int getSyncInterval() {
        return this.syncInterval;
    }

    public int getPeakDays() {
        return this.peakDays;
    }

    public int getPeakStart() {
        return this.peakStart;
    }

    public int getPeakEnd() {
        return this.peakEnd;
    }

    public int getOffpeakSync() {
        return this.offpeakSync;
    }

    public int getRoamingSync() {
        return this.roamingSync;
    }

    public int getMaxDownload() {
        return this.maxDownload;
    }

    public String getCertFilename() {
		return this.certFilename;
	}

	public String getCertPassword() {
		return this.certPassword;
	}
}
