package com.wellelix.android.athena.core;

/**
 * Simple container for name value pairs that automatically ensures that
 * setters are terminated with a trim().
 */
public final class TrimmedPair
{
	/**
	 * Both fields are never null: they start as "" and the setters turn null into "".
	 */
	private String name = "";
	private String value = "";


	/**
	 * Creates a new instance of this class, with name and
	 * value as empty strings.
	 */
	public TrimmedPair() { }

	/**
	 * Creates a new instance of this class, assigning the supplied
	 * name and value.  Null parameters will automatically be replaced
	 * by empty strings.
	 *
	 * @param name passed to {@link #setName(String)}
	 * @param value passed to {@link #setValue(String)}
	 */
	public TrimmedPair(String name, String value)
	{
		// Goes through the setters so that null replacement and trimming apply here too.
		setName(name);
		setValue(value);
	}


	/**
	 * Gets the value assigned to this instance.
	 *
	 * @return non-null current value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the name associated with this instance.
	 *
	 * @param name the name to set (null replaced by empty string)
	 */
	public void setName(String name)
	{
		if (null == name)
			name = "";
		// Example: " key " is stored as "key".
		name = name.trim();
		this.name = name;
	}

	/**
	 * Sets the value associated with this instance.
	 *
	 * @param value the value / contents to set (null replaced by empty string).
	 */
	public void setValue(String value)
	{
		if (null == value)
			value = "";
		// A value of only whitespace becomes "".
		value = value.trim();
		this.value = value;
	}

}
