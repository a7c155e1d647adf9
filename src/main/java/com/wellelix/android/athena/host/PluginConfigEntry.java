/*
 * Reads one plugin's settings from HostConfig under keys built from a base prefix, base_code and
 * base_name, once at construction, and then returns them unchanged.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.SdkException;

/**
 * Captures details of a configured plugin.
 */
public class PluginConfigEntry {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String code = null;

    private String name = null;

    // CONSTRUCTOR - create a new instance

    /**
     * Creates a plugin entry from a set of configuration parameters.
     */
    PluginConfigEntry(HostConfig host, String base) {
        String key;
        this.host = host;

        // Plugin Code
        key = base + "_code";
        code = host.getString(key);
        // An empty code aborts construction with an SdkException naming the full key; for example,
        // base plugin1 gives "Missing Value: plugin1_code". An empty name is accepted.
        if (code.length() == 0)
            throw new SdkException("Missing Value: " + key);

        // Plugin Display Name
        key = base + "_name";
        name = host.getString(key);
    }

    // PUBLIC METHODS

    /**
     * Returns the plugin code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the plugin display name for the menu.
     */
    public String getName() {
        return name;
    }

}
