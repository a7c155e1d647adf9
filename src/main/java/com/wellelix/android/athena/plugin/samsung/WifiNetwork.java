/*
 * Reads one Wi-Fi network's settings under keys built from a caller-given prefix, so a prefix of
 * "wifi1" reads "wifi1_name", "wifi1_version" and "wifi1_eap_userid" and so on. The constructor
 * copies all six strings into fields at once, and the getters return those copies without
 * consulting settings again.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.SdkException;

/**
 * Reads and validates one Wi-Fi network from PolicySettings. The constructor either fills every
 * field or throws SdkException naming the first key that failed.
 */
public class WifiNetwork {

	/**
	 * Kept after construction but never read by the shown methods; the getters see only the values
	 * taken when the object was built.
	 */
	final PolicySettings settings;

	private String name = null;
	private String version = null;
	private String eapUserid = null;
	private String eapAnonid = null;
	private String eapCacert = null;
	private String eapUsercert = null;

	/**
	 * A failed check leaves the object unbuilt, so no caller ever holds a network with an empty
	 * name or version.
	 */
	WifiNetwork(final PolicySettings settings, final String policyName) {
		this.settings = settings;

		// Name and version are both required. An empty value throws "Missing Value", and name is
		// checked before version.
		name = settings.getString(policyName + "_name");
		if (name.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_name");
		}
		version = settings.getString(policyName + "_version");
		if (version.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_version");
		}
		// The EAP values may be empty and are not checked.
		eapUserid = settings.getString(policyName + "_eap_userid");
		eapAnonid = settings.getString(policyName + "_eap_anonid");
		eapCacert = settings.getString(policyName + "_eap_cacert");
		eapUsercert = settings.getString(policyName + "_eap_usercert");
	}

	public String getName() {
		return name;
	}
	public String getVersion() {
		return version;
	}
	public String getEapUserid() {
		return eapUserid;
	}
	public String getEapAnonid() {
		return eapAnonid;
	}
	public String getEapCacert() {
		return eapCacert;
	}
	public String getEapUsercert() {
		return eapUsercert;
	}
}
