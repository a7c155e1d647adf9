package com.wellelix.android.athena.host;

/**
 * Trimmed texts.
 *
 */
public class TrimmedTexts {

    /*
     * Instance variables.
     */

    /** Title. */
    private String title = "";

    /** Subtitle. */
    private String subtitle = "";

    /** URL. */
    private String url = "";

    /** Path. */
    private String path = "";

    /** Description. */
    private String description = "";

    /** Constructor. */
    public TrimmedTexts() {
        // Fields start as empty strings and the setters keep them non-null and trimmed, so the
        // getters never return null.
        super();
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        // Null becomes an empty string, and other values lose their leading and trailing
        // whitespace, e.g. "  News " becomes "News".
        if (title != null) {
            this.title = title.trim();
        } else {
            this.title = "";
        }
    }

    /**
     * @return the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @param subtitle the subtitle to set
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            this.subtitle = subtitle.trim();
        } else {
            this.subtitle = "";
        }
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        if (url != null) {
            this.url = url.trim();
        } else {
            this.url = "";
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
