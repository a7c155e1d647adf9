package com.wellelix.android.athena;

/**
 * XML resource identifiers.
 */
public final class XmlResources {

    /**
     * Must match this entry's identifier in the packaged resource table, since nothing here checks
     * it.
     */
    public static final int config_enroll_paths = 2131165184;
}
