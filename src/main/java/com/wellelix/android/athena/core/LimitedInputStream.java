package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lightweight InputStream class for limiting the number of bytes that can be read
 * from an underlying stream.  Once the limit is reached, it returns -1 on every
 * subsequent read call.
 */
public final class LimitedInputStream extends InputStream
{
  private InputStream source = null;
  /**
   * Counts down toward 0 as bytes are returned and never goes below 0.
   */
  private int remaining = 0;


  // ---------------------- CONSTRUCTION & INITIALIZATION ----------------------

  /**
   * Creates a new instance of this class, pulling bytes from the specified
   * source stream until the specified limit is reached.
   * 
   * @param source input stream to read from
   * @param limit number of bytes, not negative
   */
  public LimitedInputStream(InputStream source, int limit)
  {
    if (source == null)
      throw new NullPointerException();
    if (limit < 0)
      throw new IllegalArgumentException();

    this.source = source;
    remaining = limit;
  }


  // ---------------------- OVERRIDEN INPUTSTREAM MEMBERS ----------------------

  /** @see java.io.InputStream#available() */
  @Override
  public int available()
  {
    // Reports the remaining limit without asking the source, so the value can exceed what the
    // source actually holds.
    return remaining;
  }

  /** @see java.io.InputStream#read() */
  @Override
  public int read() throws IOException
  {
    int b = -1;
    // At the limit, -1 is returned without touching the source.
    if (remaining <= 0)
      ;  // all bytes read
    else {
      // If the source ends early, -1 is passed on and remaining is left unchanged.
      b = source.read();
      if (b >= 0)
        --remaining;
    }
    return b;
  }

  /** @see java.io.InputStream#read(byte[], int, int) */
  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    if (buffer == null)
      throw new NullPointerException();

    if ((offset < 0) || (length < 0) || (offset + length > buffer.length))
      throw new IndexOutOfBoundsException();

    int count = -1;
    if (remaining <= 0)
      ;  // all bytes read
    else {
      // Example with 10 bytes remaining and a request for 64: at most 10 bytes are read.
      if (length > remaining)
        length = remaining;  // limited read()

      // This class does not override close(), so closing it leaves the source open.
      count = source.read(buffer, offset, length);
      if (count > 0)
        remaining -= count;
    }
    return count;
  }

}
