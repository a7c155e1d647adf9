package com.wellelix.android.athena.host;

/**
 * Trimmed texts.
 *
 */
public class TrimmedTexts {

    /*
     * Instance variables.
     */

    /** Name. */
    private String name = "";

    /** Type. */
    private String type = "";

    /** Hint. */
    private String hint = "";

    /** Label. */
    private String label = "";

    /** Value. */
    private String value = "";

    /** Constructor. */
    public TrimmedTexts() {
        // Fields start as empty strings and the setters keep them non-null and trimmed, so the
        // getters never return null.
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
        // Null becomes an empty string, and other values lose their leading and trailing
        // whitespace, e.g. "  News " becomes "News".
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
