/*
 * Accumulates written bytes in a linked list of growing chunks without ever copying earlier data.
 * One lock object guards the list and is also taken by ChunkedInputStream. The contents go out to
 * another stream through writeTo, or are read back through toInputStream, and getSize reports the
 * total number of bytes written.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {

	/**
	 * This lock is shared with every ChunkedInputStream made by toInputStream, so they must
	 * synchronize on it rather than on this stream.
	 */
	final Object lock;
	Chunk head;
	private Chunk tail;
	private int size;

	public ChunkedOutputStream() {
		this.lock = new Object();
		this.head = null;
		this.tail = null;
		this.size = 0;
	}

	// Appends a new chunk when the last one is full; each new chunk doubles in size up to 64 KiB.
	private void allocateChunk() {
		if (this.tail != null && this.tail.count != this.tail.data.length) {
			return;
		}
		// The sizes run 1024, 2048, 4096, 8192, 16384, 32768 and then 65536, after which each
		// further chunk stays at 65536.
		int n = 1024;
		if (this.tail != null) {
			n = this.tail.data.length * 2;
		}
		if (n > 65536) {
			n = 65536;
		}
		Chunk t = new Chunk(n);
		if (this.tail == null) {
			this.head = t;
		}
		else {
			this.tail.next = t;
		}
		this.tail = t;
	}

	public int getSize() {
		synchronized (this.lock) {
			return this.size;
		}
	}

	/**
	 * The lock is held for the whole copy and the flush, so writers wait until every chunk has
	 * reached the target.
	 */
	public void writeTo(OutputStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException();
		}
		synchronized (this.lock) {
			Chunk c = this.head;
			while (c != null && c.count > 0) {
				stream.write(c.data, 0, c.count);
				c = c.next;
			}
			stream.flush();
		}
	}

	public InputStream toInputStream() {
		return new ChunkedInputStream(this);
	}

	@Override
	public void write(int b) {
		synchronized (this.lock) {
			// allocateChunk adds a chunk only when tail is missing or full, so tail always has
			// room for this byte.
			this.allocateChunk();
			this.tail.data[this.tail.count] = (byte)b;
			this.tail.count++;
			this.size++;
		}
	}

	@Override
	public void write(byte[] b) {
		if (b == null) {
			throw new NullPointerException();
		}
		this.write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		synchronized (this.lock) {
			while (len > 0) {
				int n;
				this.allocateChunk();
				// n is the free room left in tail, and any remainder is written into a newly
				// allocated chunk on the next pass.
				n = this.tail.data.length - this.tail.count;
				if (n > len) {
					n = len;
				}
				System.arraycopy(b, off, this.tail.data, this.tail.count, n);
				this.tail.count += n;
				this.size += n;
				off += n;
				len -= n;
			}
		}
	}

}
