package com.wellelix.android.athena.plugin.samsung;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Values shared by the Samsung policy readers.
 */
final class SamsungUtils {
	/** The VPN types a profile's _type may name, compared exactly. */
	static final Collection<String> vpnProtocols = Collections.unmodifiableList(Arrays.asList(
		"PPTP", "L2TP_IPSEC_PSK", "L2TP_IPSEC_RSA", "IPSEC_XAUTH_PSK", "IPSEC_XAUTH_RSA", "IPSEC_HYBRID_RSA"));
}
