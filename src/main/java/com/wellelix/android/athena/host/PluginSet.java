package com.wellelix.android.athena.host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plugin set.
 *
 */
class PluginSet {

    /*
     * Instance variables.
     */

    /** Name. */
    private String name = null;

    /** Label. */
    private String label = null;

    /** Enabled. */
    private boolean enabled = false;

    /** Visible. */
    private boolean visible = false;

    /** Tag. */
    private String tag = null;

    /** Entries. */
    private List<PluginEntry> entries = new ArrayList<PluginEntry>();

    /** Constructor. */
    public PluginSet() {
        // Unlike PluginEntry, the setters here store values as given, so name, label and tag may
        // be null or untrimmed.
        super();
    }

    /**
     * Constructor.
     *
     * @param pluginSet The set of plugins.
     */
    public PluginSet(PluginSet pluginSet) {

        super();

        // A null source throws NullPointerException before anything is copied.
        if (pluginSet == null) {
            throw new NullPointerException();
        }

        // Copy fields.
        this.name = pluginSet.name;
        this.label = pluginSet.label;
        this.enabled = pluginSet.enabled;
        this.visible = pluginSet.visible;
        this.tag = pluginSet.tag;

        // Entries.
        for (Iterator i = pluginSet.entries.iterator(); i.hasNext();) {
            // Each entry is copied, so changing the entries of the copy leaves the source
            // untouched. Every element must be a PluginEntry, or the cast throws
            // ClassCastException.
            this.entries.add(new PluginEntry((PluginEntry) i.next()));
        }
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
        this.name = name;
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
        this.label = label;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the entries
     */
    public List<PluginEntry> getEntries() {
        // Returns the live list; anything added must be a PluginEntry for the copy constructor to
        // work.
        return entries;
    }
}
