/*
 * Reads one VPN profile's string fields from PolicySettings, using keys prefixed by the policy
 * name, and validates them in the constructor. On the first problem it throws an SdkException that
 * names the offending key. Name and version are always required, and most other checks depend on
 * the connection type. The getters return the stored strings as read.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.SdkException;

public class VpnProfile {

	final PolicySettings settings;

	private String name = null;
	private String version = null;
	private String type = null;
	private String server = null;
	private String username = null;
	private String password = null;
	private String pppEncryption = null;
	private String l2tpSecret = null;
	private String ipsecPsk = null;
	private String ipsecCacert = null;
	private String ipsecUsercert = null;

	VpnProfile(final PolicySettings settings, final String policyName) {
		this.settings = settings;

		name = settings.getString(policyName + "_name");
		// The name and version checks run before anything else, so a missing name is reported even
		// if later keys are also wrong.
		if (name.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_name");
		}
		version = settings.getString(policyName + "_version");
		if (version.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_version");
		}
		type = settings.getString(policyName + "_type");
		// An empty type is allowed and skips every type-dependent check below; a non-empty type
		// must be listed in SamsungUtils.vpnProtocols.
		if (type.length() > 0 && !SamsungUtils.vpnProtocols.contains(type)) {
			throw new SdkException("Invalid Value: " + policyName + "_type");
		}
		server = settings.getString(policyName + "_server");
		// A server is required only once a type is given.
		if (type.length() > 0 && server.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_server");
		}
		username = settings.getString(policyName + "_username");
		password = settings.getString(policyName + "_password");
		pppEncryption = settings.getString(policyName + "_ppp_encryption");
		// "MPPE" is the only accepted non-empty value, and because equals is used, "mppe" is
		// rejected.
		if (pppEncryption.length() > 0 && !pppEncryption.equals("MPPE")) {
			throw new SdkException("Invalid Value: " + policyName + "_ppp_encryption");
		}
		l2tpSecret = settings.getString(policyName + "_l2tp_secret");
		ipsecPsk = settings.getString(policyName + "_ipsec_psk");
		// Pre-shared-key types need a PSK. For example, type "L2TP_IPSEC_PSK" with an empty
		// "_ipsec_psk" key fails construction.
		if ((type.equals("L2TP_IPSEC_PSK") || type.equals("IPSEC_XAUTH_PSK")) && ipsecPsk.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_ipsec_psk");
		}
		ipsecCacert = settings.getString(policyName + "_ipsec_cacert");
		ipsecUsercert = settings.getString(policyName + "_ipsec_usercert");
		// Certificate types need a user certificate, while the CA certificate stays optional for
		// every type.
		if ((type.equals("L2TP_IPSEC_RSA") || type.equals("IPSEC_XAUTH_RSA")) && ipsecUsercert.length() == 0) {
			throw new SdkException("Missing Value: " + policyName + "_ipsec_usercert");
		}
	}

	public String getName() {
		return name;
	}
	public String getVersion() {
		return version;
	}
	public String getType() {
		return type;
	}
	public String getServer() {
		return server;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getPppEncryption() {
		return pppEncryption;
	}
	public String getL2tpSecret() {
		return l2tpSecret;
	}
	public String getIpsecPsk() {
		return ipsecPsk;
	}
	public String getIpsecCacert() {
		return ipsecCacert;
	}
	public String getIpsecUsercert() {
		return ipsecUsercert;
	}
}
