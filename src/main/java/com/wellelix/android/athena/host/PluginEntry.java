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

    /** Type. */
    private String type = "";

    /** Hint. */
    private String hint = "";

    /** Caption. */
    private String caption = "";

    /** Value. */
    private String value = "";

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
        this.type = pluginEntry.type;
        this.hint = pluginEntry.hint;
        this.caption = pluginEntry.caption;
        this.value = pluginEntry.value;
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
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        if (type != null) {
            this.type = type.trim();
        } else {
            this.type = "";
        }
    }

    /**
     * @return the hint
     */
    public String getHint() {
        return hint;
    }

    /**
     * @param hint the hint to set
     */
    public void setHint(String hint) {
        if (hint != null) {
            this.hint = hint.trim();
        } else {
            this.hint = "";
        }
    }

    /**
     * @return the caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * @param caption the caption to set
     */
    public void setCaption(String caption) {
        if (caption != null) {
            this.caption = caption.trim();
        } else {
            this.caption = "";
        }
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        if (value != null) {
            this.value = value.trim();
        } else {
            this.value = "";
        }
    }
}
