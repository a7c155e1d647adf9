package com.wellelix.android.athena.host;

/**
 * Plugin entry.
 *
 */
public class PluginEntry {

    /*
     * Instance variables.
     */

    /** Name. */
    private String name = "";

    /** Label. */
    private String label = "";

    /** Path. */
    private String path = "";

    /** Version. */
    private String version = "";

    /** Description. */
    private String description = "";

    /** Constructor. */
    public PluginEntry() {
        // Fields start empty and the setters keep them non-null and trimmed.
        super();
    }

    /**
     * Constructor.
     *
     * @param pluginEntry The plugin entry.
     */
    public PluginEntry(PluginEntry pluginEntry) {

        super();

        // A null source throws NullPointerException before anything is copied.
        if (pluginEntry == null) {
            throw new NullPointerException();
        }

        // Copy fields.
        this.name = pluginEntry.name;
        // Fields are copied without trimming; the source's private fields only hold values already
        // normalized by its setters, so the copy stays non-null and trimmed.
        this.label = pluginEntry.label;
        this.path = pluginEntry.path;
        this.version = pluginEntry.version;
        this.description = pluginEntry.description;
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
        // Null becomes an empty string, and other values are trimmed, e.g. " core " becomes
        // "core".
        if (name != null) {
            this.name = name.trim();
        } else {
            this.name = "";
        }
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        if (label != null) {
            this.label = label.trim();
        } else {
            this.label = "";
        }
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        if (path != null) {
            this.path = path.trim();
        } else {
            this.path = "";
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
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (description != null) {
            this.description = description.trim();
        } else {
            this.description = "";
        }
    }
}
