package com.wellelix.android.athena.core;

/**
 * One node of a singly linked byte buffer, whose first count bytes of data are filled.
 */
final class Chunk {

	public byte[] data;
	public int count;
	public Chunk next;

	public Chunk(int size) {
		this.data = new byte[size];
	}

}
