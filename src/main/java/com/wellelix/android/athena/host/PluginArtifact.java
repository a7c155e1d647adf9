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

    /** Version. */
    private String version = "";

    /** Checksum. */
    private String checksum = "";

    /** Data. */
    private byte[] data = null;

    /** Validity. */
    private boolean valid = false;

    /** Error. */
    private String error = null;

    /** Constructor. */
    public PluginArtifact() {
        // String fields start empty and the setters keep them non-null and trimmed; data and error
        // may be null, and valid starts false.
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
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        if (version != null) {
            this.version = version.trim();
        } else {
            this.version = "";
        }
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public void setChecksum(String checksum) {
        if (checksum != null) {
            this.checksum = checksum.trim();
        } else {
            this.checksum = "";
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
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @param valid the valid to set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * @param error the error to set
     */
    public void setError(String error) {
        // Unlike the string setters, this does not trim and accepts null.
        this.error = error;
    }
}
