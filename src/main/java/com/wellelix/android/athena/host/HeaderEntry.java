/*
 * Reads one header rule from HostConfig under keys built from a base such as host_header_x: the
 * server patterns it applies to, plus the header field and value. All three are required and are
 * checked in this order, so the first empty one is the key named in the SdkException.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.SdkException;

/**
 * Captures details of a provisioned header.
 */
public class HeaderEntry {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String patterns = null;

    private String field = null;

    private String value = null;

    // CONSTRUCTOR - creates a new instance

    /**
     * Creates a header entry from a set of configuration parameters.
     */
    HeaderEntry(HostConfig host, String base) {
        String key;
        this.host = host;

        // Server Patterns
        key = base + "_patterns";
        patterns = host.getString(key);
        if (patterns.length() == 0)
            throw new SdkException("Missing Value: " + key);

        // Header Field
        key = base + "_field";
        field = host.getString(key);
        if (field.length() == 0)
            throw new SdkException("Missing Value: " + key);

        // Header Value
        key = base + "_value";
        // A token that expanded to an empty string counts as missing. A value made only of spaces
        // passes, because the stored value is not trimmed, only the key.
        value = host.getString(key);
        if (value.length() == 0)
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
     * Returns the header field to define.
     */
    public String getField() {
        return field;
    }

    /**
     * Returns the header value to define.
     */
    public String getValue() {
        return value;
    }

}
