/*
 * Plain holder for the four parts of a SOAP fault, with one getter and one setter per field and no
 * validation.
 */
package com.wellelix.android.athena.core;

/**
 * Represents the contents of a SOAP fault: the detail value together with the
 * fault actor, the fault code and the fault string.
 * <p>
 * <em>Threading</em>: This class is <b>not</b> threadsafe.
 * </p>
 */
public final class SoapFault {
	/**
	 * All fields start null, and the setters store whatever they are given, including null. The
	 * getters return the stored references unchanged.
	 */
	private Object detail = null;
	private String faultActor = null;
	private String faultCode = null;
	private String faultString = null;

	/**
	 * Returns the detail value of this fault. The type of the object returned
	 * depends on the context.
	 */
	public Object getDetail() {
		// Returns the reference itself, so a caller sees later changes to a mutable detail object.
		return detail;
	}

	/**
	 * Sets (or replaces) the data to be returned by {@link #getDetail()}.
	 * 
	 * @param detail
	 *            the detail value to store
	 */
	public void setDetail(Object detail) {
		// Nothing checks the type here; the producer and consumer of a fault must agree on what
		// the detail holds.
		this.detail = detail;
	}

	/**
	 * No format is enforced on the actor, code or string values; they come back exactly as set.
	 */
	public void setFaultActor(String faultActor) {
		this.faultActor = faultActor;
	}

	public String getFaultActor() {
		return faultActor;
	}

	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}

	public String getFaultString() {
		return faultString;
	}
}
