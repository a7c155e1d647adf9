/*
 * Reads the patterns and keystore values for one certificate entry from the shared HostConfig,
 * under keys built from a base prefix such as host_cert_x. Both values are required, and a blank
 * or absent one aborts with an SdkException that names the full key, for example
 * host_cert_x_keystore.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.SdkException;

/**
 * Captures details of provisioned certificate load.
 */
public class CertEntry {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String patterns = null;

    private String keystore = null;

    // CONSTRUCTOR - creates a new instance

    /**
     * Creates a certificate entry from a set of configuration parameters.
     */
    CertEntry(HostConfig host, String base) {
        String key;
        this.host = host;

        // Server Patterns
        key = base + "_patterns";
        // getString returns an empty string, never null, for a missing key, so this length test
        // covers both absent and empty values.
        patterns = host.getString(key);
        if (patterns.length() == 0)
            throw new SdkException("Missing Value: " + key);

        // Keystore Name
        key = base + "_keystore";
        keystore = host.getString(key);
        if (keystore.length() == 0)
            throw new SdkException("Missing Value: " + key);
    }

    // PUBLIC METHODS

    /**
     * Returns the server patterns.
     */
    public String getPatterns() {
        return patterns;
    }

    /**
     * Returns the keystore file name.
     */
    public String getKeystore() {
        return keystore;
    }

}
