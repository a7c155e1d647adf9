/*
 * Reads back the bytes of a ChunkedOutputStream by walking its chunk list, starting at head. It
 * takes the owner's lock for each read, so reads and writes never overlap. Bytes appended before
 * the reader reaches the end are still seen. Once a read has run past the last filled byte,
 * current becomes null with index 0 and stays that way, so this stream ends for good and later
 * writes are not seen.
 */
package com.wellelix.android.athena.core;

import java.io.InputStream;

final class ChunkedInputStream extends InputStream {

	final ChunkedOutputStream owner;
	private Chunk current;
	private int index;

	ChunkedInputStream(ChunkedOutputStream owner) {
		this.current = null;
		// A null current with index -1 means not started, so the first read picks up head even if
		// head was created after this stream.
		this.index = -1;
		this.owner = owner;
	}

	@Override
	public int read() {
		synchronized (this.owner.lock) {
			if (this.current == null && this.index < 0 && this.owner.head != null) {
				this.current = this.owner.head;
				this.index = 0;
			}
			// When the current chunk is exhausted, the read moves on to the next chunk, or to null
			// at the end of the list.
			if (this.current != null && this.index == this.current.count) {
				this.current = this.current.next;
				this.index = 0;
			}
			int i;
			if (this.current != null && this.index != this.current.count) {
				i = this.current.data[this.index++] & 0xFF;
			}
			else {
				i = -1;
			}
			return i;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) {
		int bytes = 0;
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		synchronized (this.owner.lock) {
			while (len > 0) {
				if (this.current == null && this.index < 0 && this.owner.head != null) {
					this.current = this.owner.head;
					this.index = 0;
				}
				if (this.current != null && this.index == this.current.count) {
					this.current = this.current.next;
					this.index = 0;
				}
				if (this.current != null && this.index != this.current.count) {
					// The copy is bounded by the bytes left in this chunk and by len, so a long
					// read can span several chunks over several passes.
					int n = this.current.count - this.index;
					if (n > len) {
						n = len;
					}
					System.arraycopy(this.current.data, this.index, b, off, n);
					this.index += n;
					bytes += n;
					off += n;
					len -= n;
				}
				else {
					// The method returns -1 only when nothing was copied, so a short read returns
					// its count and a len of 0 returns 0.
					if (bytes == 0) {
						bytes = -1;
					}
					break;
				}
			}
		}
		return bytes;
	}

}
