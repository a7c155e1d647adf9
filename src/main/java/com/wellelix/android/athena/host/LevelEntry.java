/*
 * Reads one access level from HostConfig under a base such as host_level_x: a required token and a
 * non-negative integer value. Any failure aborts with an SdkException that names the key at fault.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Captures details of a user-defined access level.
 */
public class LevelEntry {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String token = null;

    private int value = 0;

    // CONSTRUCTOR - create a new instance

    /**
     * Creates a level entry from a set of configuration parameters.
     */
    LevelEntry(HostConfig host, String base) {
        String key;
        this.host = host;

        // Level Token
        key = base + "_token";
        token = host.getString(key);
        if (token.length() == 0)
            throw new SdkException("Missing Value: " + key);
        try {
            // key is set inside the try so the message names the value key. A negative number is
            // sent through the same catch, so -1 reports Invalid Value just as text that cannot be
            // parsed does.
            key = base + "_value";
            value = AppInfo.parseInt(host.getString(key));
            if (value < 0)
                throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            throw new SdkException("Invalid Value: " + key);
        }
    }

    // PUBLIC METHODS

    /**
     * Returns the access level token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the access level value (a non-negative integer).
     */
    public int getValue() {
        return value;
    }

}
