package com.wellelix.android.athena.host;

/**
 * Plugin artifact.
 *
 */
public class PluginArtifact {

    /*
     * Instance variables.
     */

    /** Name. */
    private String name = "";

    /** Source URL. */
    private String source = "";

    /** Protection. */
    private String protection = "";

    /** Data. */
    private byte[] data = null;

    /** Preserve flag. */
    private boolean preserved = false;

    /** Key. */
    private String key = null;

    /** Constructor. */
    public PluginArtifact() {
        // String fields start empty and the setters keep them non-null and trimmed; data and key
        // may be null, and preserved starts false.
        super();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        if (name != null) {
            this.name = name.trim();
        } else {
            this.name = "";
        }
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source) {
        if (source != null) {
            this.source = source.trim();
        } else {
            this.source = "";
        }
    }

    /**
     * @return the protection
     */
    public String getProtection() {
        return protection;
    }

    /**
     * @param protection the protection to set
     */
    public void setProtection(String protection) {
        if (protection != null) {
            this.protection = protection.trim();
        } else {
            this.protection = "";
        }
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes made by the caller show here.
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data) {
        // Stores the reference as given; null is accepted.
        this.data = data;
    }

    /**
     * @return the preserve flag
     */
    public boolean isPreserved() {
        return preserved;
    }

    /**
     * @param preserved the preserve flag to set
     */
    public void setPreserved(boolean preserved) {
        this.preserved = preserved;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        // Unlike the string setters, this does not trim and accepts null.
        this.key = key;
    }
}
