/*
 * Reads one resource entry from HostConfig under a base such as host_resource_x: a required name
 * and an optional type. An empty name aborts with an SdkException naming the key.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.SdkException;

/**
 * Captures details of a provisioned resource load.
 */
public class ResourceEntry {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String name = null;

    private String type = null;

    // CONSTRUCTOR - creates a new instance

    /**
     * Creates resource entry from a set of configuration parameters.
     */
    ResourceEntry(HostConfig host, String base) {
        String key;
        this.host = host;

        // Resource Name
        key = base + "_name";
        name = host.getString(key);
        if (name.length() == 0)
            throw new SdkException("Missing Value: " + key);

        // Resource Type
        key = base + "_type";
        // The type is not checked, so it is an empty string when its key is absent.
        type = host.getString(key);
    }

    // PUBLIC METHODS

    /**
     * Returns the resource name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the resource type.
     */
    public String getType() {
        return type;
    }

}
