/*
 * Wraps an OutputStream with an optional fixed-size buffer and a Stopwatch that is reset on every
 * write and flush, so getElapsedMillis reports idle time. Writes fill the buffer, and flush drains
 * it into the backing stream before flushing that stream; writes too large for the buffer go
 * straight through. Writes and flushes serialize on writeLock, while requireStream and close use
 * closeLock, and a null stream field marks the instance as closed.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an output stream, optionally buffering writes, and tracks the time
 * elapsed since data was last written to it.
 * <p>
 * Writing and closing are guarded by separate locks.
 * </p>
 */
public final class IdleTimerOutputStream extends OutputStream
{
  /**
   * Separate locks let close() proceed without waiting for a writer. Writes and flushes are
   * serialized on writeLock.
   */
  private final Object writeLock = new Object();
  private final Object closeLock = new Object();

  /**
   * Starts timing at construction, so the idle time counts from creation until the first write.
   */
  private final Stopwatch timer = new Stopwatch();
  private OutputStream stream = null;
  /**
   * Its length is the fixed capacity; it is never resized.
   */
  private byte[] buffer = null;
  /**
   * Number of pending bytes at the start of buffer, from 0 to buffer.length; it returns to 0 only
   * after the backing write succeeds.
   */
  private int bufferedCount = 0;


  // ---------------------- CONSTRUCTION & INITIALIZATION ----------------------  

  /**
   * Creates a new instance of this class, wrapping the provided stream.
   * 
   * @param stream to be wrapped
   * @param bufferLen length of write buffer, or 0 or less to dispatch
   *                  writes immediately
   */
  public IdleTimerOutputStream(OutputStream stream, int bufferLen)
  {
    // Rejecting null means a null stream field always signals that close has run.
    if (stream == null)
      throw new NullPointerException();
    this.stream = stream;

    // With bufferLen of 0 or less, buffer stays null and every write goes straight to the backing
    // stream.
    if (bufferLen > 0)
      buffer = new byte[bufferLen];
  }


  // ---------------------- INTERNAL HELPER METHODS ----------------------  

  /**
   * Returns this instance's backing stream, or throws a descriptive IOException if
   * the backing stream has already been closed.
   *
   * @return the backing stream
   * @throws IOException if the backing stream has already been closed
   */
  private OutputStream requireStream() throws IOException
  {
    synchronized (closeLock) {
      if (stream == null)
        throw new IOException("Connection Closed");

      return stream;
    }
  }


  // ---------------------- TIMER ACCESSORS & MUTATORS ----------------------  

  /**
   * Returns the number of milliseconds that have elapsed since data was last
   * written to or flushed from this instance.
   *
   * @return elapsed milliseconds since last write (or since creation if
   *         nothing has been written yet)
   */
  public long getElapsedMillis()
  {
    // Reset by both writes and flushes, so any call that passes data counts as activity.
    return timer.elapsedMillis();
  }

  
  // ---------------------- OVERRIDEN OUTPUTSTREAM MEMBERS ----------------------  

  @Override
  public void close() throws IOException
  {
    // close() does not write out buffered bytes; a caller that wants them delivered flushes first.
    synchronized (closeLock) {
      try {
        // Buffered bytes are kept after close, but any later flush, or any write that must reach
        // the stream, fails with "Connection Closed".
        if (stream != null)
          stream.close();
      }
      finally {
        stream = null;
      }
    }
  }

  @Override
  public void flush() throws IOException
  {
    synchronized (writeLock) {
      if (bufferedCount > 0) {
        // Buffered bytes are written before the backing flush so that output order is kept.
        requireStream().write(buffer, 0, bufferedCount);
        // If the backing write above throws, this line is skipped and the bytes stay pending for
        // the next flush.
        bufferedCount = 0;
      }
      requireStream().flush();

      // The timer is reset even when nothing was buffered, so a flush counts as activity.
      timer.reset();
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    // write and flush may call this.flush() while holding writeLock; Java monitors are reentrant,
    // so the nested call does not block.
    synchronized (writeLock) {
      if (buffer == null)
        requireStream().write(b);
      else {
        // Append to buffer, dispatch if full.
        if (bufferedCount == buffer.length)
          this.flush();

        // The flush above guarantees a free slot here. With capacity 4 and 4 bytes pending, a
        // fifth write sends those four first and is then stored at index 0.
        buffer[bufferedCount++] = (byte) b;
      }

      // The timer tracks calls from the caller, not bytes reaching the backing stream; a buffered
      // byte still resets it.
      timer.reset();
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException
  {
    // The null check runs before the bounds test, because that test reads buffer.length.
    if (buffer == null)
      throw new NullPointerException();

    // Arguments are checked before taking the lock, so bad input never touches the buffer.
    if ((offset < 0) || (length < 0) || (offset + length > buffer.length))
      throw new IndexOutOfBoundsException();

    synchronized (writeLock) {
      // The parameter named buffer shadows the field, so this.buffer is the internal buffer.
      if (this.buffer == null)
        requireStream().write(buffer, offset, length);
      else {
        // Flushes when the data does not fit the free space. Example with an 8-byte buffer holding
        // 5 bytes: a write of 3 is copied and fills it exactly, while a write of 4 flushes first.
        if (length > this.buffer.length - bufferedCount) {
          this.flush();
        }

        // Data that would not fit in the buffer at all goes straight through.
        if (length >= this.buffer.length) {
          // bufferedCount is always 0 here: either the flush above emptied it, or, for a write
          // exactly the buffer's size, it was already empty. So direct writes keep their order
          // relative to buffered bytes. For example, with capacity 8, a 10-byte write flushes any
          // pending bytes and then sends all 10.
          requireStream().write(buffer, offset, length);
        }
        else {
          // The checks above ensure length is below capacity and no larger than the free space.
          System.arraycopy(buffer, offset, this.buffer, bufferedCount, length);
          bufferedCount += length;
        }
      }

      // Reset even for a zero-length write.
      timer.reset();
    }
  }

}
