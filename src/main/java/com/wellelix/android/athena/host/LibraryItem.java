/*
 * Holds the metadata of one library entry as read from a manifest, plus a queue position, length,
 * progress and a free-form note. Every string setter passes its value through trimOrEmpty, so
 * strings start as "" and their getters never return null. ManifestParser fills an item from
 * element attributes, then rejects it if name, title, author, version or link is empty after
 * trimming. The numeric setters store their values with no checks.
 */
package com.wellelix.android.athena.host;

class LibraryItem
{
    // ==========================================================
    // Members
    // ==========================================================

    private long id = 0;
    private String name = "";
    private String title = "";
    private String author = "";
    private String version = "";
    private String link = "";
    private String icon = "";
    private String file = "";
    private String type = "";
    private String blurb = "";
    private String packageName = "";
    private String category = "";
    /**
     * Zero by default. ManifestParser sets 3 for a "required" priority attribute and 1 for
     * "featured", and leaves any other value at 0.
     */
    private int priority = 0;
    /**
     * Queue position, length and progress are stored as given, without validation, and start at
     * zero.
     */
    private long queue = 0;
    private long length = 0;
    private long progress = 0;
    private String note = "";

    // ==========================================================
    // Methods
    // ==========================================================

    // Trims the specified input string or returns an empty string if it is null
    private static String trimOrEmpty(String input)
    {
        // A missing attribute arrives here as null and becomes "".
        if (input == null)
            return "";
        // Strips leading and trailing whitespace and control characters, so "  Maps 1.2\n" becomes
        // "Maps 1.2".
        return input.trim();
    }

    // ==========================================================
    // Accessors
    // ==========================================================

    public long getId()
    {
        return this.id;
    }

    // ==========================================================
    // Mutators
    // ==========================================================

    public void setPriority(int value)
    {
        this.priority = value;
    }

    public void setId(long value)
    {
        this.id = value;
    }

    public void setName(String value)
    {
        this.name = trimOrEmpty(value);
    }

    public String getName()
    {
        return this.name;
    }

    public void setQueue(long value)
    {
        this.queue = value;
    }

    public void setTitle(String value)
    {
        // ManifestParser requires a title, so a title made only of whitespace fails parsing.
        this.title = trimOrEmpty(value);
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setLength(long value)
    {
        this.length = value;
    }

    public void setAuthor(String value)
    {
        this.author = trimOrEmpty(value);
    }

    public String getAuthor()
    {
        return this.author;
    }

    public void setProgress(long value)
    {
        this.progress = value;
    }

    public void setVersion(String value)
    {
        this.version = trimOrEmpty(value);
    }

    public String getVersion()
    {
        return this.version;
    }

    public void setLink(String value)
    {
        // ManifestParser resolves the link against the manifest's base URL before passing it to
        // this setter.
        this.link = trimOrEmpty(value);
    }

    public String getLink()
    {
        return this.link;
    }

    public void setIcon(String value)
    {
        this.icon = trimOrEmpty(value);
    }

    public String getIcon()
    {
        return this.icon;
    }

    public void setFile(String value)
    {
        // Unlike link and icon, ManifestParser passes file here without URL resolution.
        this.file = trimOrEmpty(value);
    }

    public String getFile()
    {
        return this.file;
    }

    public void setType(String value)
    {
        this.type = trimOrEmpty(value);
    }

    public String getType()
    {
        return this.type;
    }

    public void setBlurb(String value)
    {
        this.blurb = trimOrEmpty(value);
    }

    public String getBlurb()
    {
        return this.blurb;
    }

    public void setPackageName(String value)
    {
        // Filled from the manifest's package attribute.
        this.packageName = trimOrEmpty(value);
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public void setCategory(String value)
    {
        this.category = trimOrEmpty(value);
    }

    public String getCategory()
    {
        return this.category;
    }

    public void setNote(String value)
    {
        // ManifestParser never sets a note.
        this.note = trimOrEmpty(value);
    }

    public int getPriority()
    {
        return this.priority;
    }

    public long getQueue()
    {
        return this.queue;
    }

    public long getLength()
    {
        return this.length;
    }

    public long getProgress()
    {
        return this.progress;
    }

    public String getNote()
    {
        return this.note;
    }
}
