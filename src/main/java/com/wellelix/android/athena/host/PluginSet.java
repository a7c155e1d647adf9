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

    /** Message. */
    private String message = null;

    /** Server. */
    private String server = null;

    /** Force SSL. */
    private boolean forceSsl = false;

    /** Naive SSL. */
    private boolean naiveSsl = false;

    /** Target. */
    private String target = null;

    /** Entries. */
    private List<PluginEntry> entries = new ArrayList<PluginEntry>();

    /** Constructor. */
    public PluginSet() {
        // Unlike PluginEntry, the setters here store values as given, so message, server and target
        // may be null or untrimmed.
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
        this.message = pluginSet.message;
        this.server = pluginSet.server;
        this.forceSsl = pluginSet.forceSsl;
        this.naiveSsl = pluginSet.naiveSsl;
        this.target = pluginSet.target;

        // Entries.
        for (Iterator i = pluginSet.entries.iterator(); i.hasNext();) {
            // Each entry is copied, so changing the entries of the copy leaves the source
            // untouched. Every element must be a PluginEntry, or the cast throws
            // ClassCastException.
            this.entries.add(new PluginEntry((PluginEntry) i.next()));
        }
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the forceSsl
     */
    public boolean isForceSsl() {
        return forceSsl;
    }

    /**
     * @param forceSsl the forceSsl to set
     */
    public void setForceSsl(boolean forceSsl) {
        this.forceSsl = forceSsl;
    }

    /**
     * @return the naiveSsl
     */
    public boolean isNaiveSsl() {
        return naiveSsl;
    }

    /**
     * @param naiveSsl the naiveSsl to set
     */
    public void setNaiveSsl(boolean naiveSsl) {
        this.naiveSsl = naiveSsl;
    }

    /**
     * @return the target
     */
    public String getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(String target) {
        this.target = target;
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
