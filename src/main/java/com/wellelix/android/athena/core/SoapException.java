/*
 * Checked exception raised when building a SOAP message fails; it can wrap another exception, and
 * its message falls back to the wrapped exception's message when none was given.
 */
package com.wellelix.android.athena.core;

public final class SoapException extends Exception {
	private Exception cause = null;
	
	public SoapException() {
		super();
	}
	
	public SoapException(Exception cause) {
		super();
		this.cause = cause;
	}
	
	public SoapException(String message) {
		super(message);
	}
	
	public String getMessage() {
		String text = super.getMessage();
		if (text == null) {
			Exception cause = this.cause;
			if (cause != null) text = cause.getMessage();
		}
		return text;
	}
	
}
