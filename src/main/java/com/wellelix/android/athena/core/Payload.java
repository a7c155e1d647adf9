package com.wellelix.android.athena.core;

/**
 * Represents the contents of a single payload in a message: a value together
 * with a label, a subject and a detail text.
 * <p>
 * <em>Threading</em>: This class is <b>not</b> threadsafe.
 * </p>
 */
public final class Payload {
	/**
	 * All fields start null, and the setters store whatever they are given, including null. The
	 * getters return the stored references unchanged.
	 */
	private Object value = null;
	private String label = null;
	private String subject = null;
	private String detail = null;

	/**
	 * Returns the actual value of this payload. The type of the object returned
	 * depends on the context.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Sets (or replaces) the data to be returned by {@link #getValue()}.
	 * 
	 * @param value
	 *            the payload value to store
	 */
	public void setValue(Object value) {
		// Nothing checks the type here; the producer and consumer of a payload must agree on what
		// the value holds.
		this.value = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
