package com.wellelix.android.athena.core;

/**
 * Implementors of this interface know how to transform a message into an
 * object.
 */
public interface Decoder {
	/**
	 * Returns an object that the caller can manipulate on its own.
	 * 
	 * @param request
	 *            the message to read
	 * @return An object that the caller can freely manage on its own.
	 * @throws SoapException
	 *             on any parse error or for corrupt data
	 */
	public Object read(SoapRequest request) throws SoapException;
}
