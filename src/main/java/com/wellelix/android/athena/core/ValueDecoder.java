/*
 * Turns Base64 text into bytes through Android's decoder with default flags, so line breaks in the
 * text are accepted.
 */
package com.wellelix.android.athena.core;

import android.util.Base64;

/**
 * Decodes the inline file data of an enrollment reply, which is Base64 text.
 */
public final class ValueDecoder {

	private ValueDecoder() {
	}

	/**
	 * Bytes of the Base64 text. Throws IllegalArgumentException for bad text.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
