/*
 * Wraps an InputStream so callers can ask how long it has been idle. Successful reads reset a
 * Stopwatch, and getElapsedMillis reports its time. Every operation reaches the backing stream
 * through requireStream, which fails once close has nulled the field. Reads serialize on one lock
 * while close and the stream lookup share another, so a thread blocked in read does not hold up
 * close.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and tracks the time elapsed since data was last read
 * from it.
 * <p>
 * Reading and closing are guarded by separate locks.
 * </p>
 */
public final class IdleTimerInputStream extends InputStream
{
  /**
   * Separate locks let close() run while another thread is blocked in read(). Reads are serialized
   * on readLock, and closeLock is held only briefly to fetch the stream.
   */
  private final Object readLock = new Object();
  private final Object closeLock = new Object();

  /**
   * Shared by the read methods, which reset it, and getElapsedMillis, which reads it.
   */
  private final Stopwatch timer = new Stopwatch();
  /**
   * Set once in the constructor and cleared only by close; a null value means closed.
   */
  private InputStream stream = null;


  // ---------------------- CONSTRUCTION & INITIALIZATION ----------------------  

  /**
   * Creates a new instance of this class, wrapping the provided stream.
   *
   * @param stream stream to wrap, may not be null
   */
  public IdleTimerInputStream(InputStream stream)
  {
    // Rejecting null here means a null stream field always signals that the stream has been
    // closed.
    if (stream == null)
      throw new NullPointerException();

    this.stream = stream;
  }


  // ---------------------- INTERNAL HELPER METHODS ----------------------  

  /**
   * Returns this instance's backing stream, or throws a descriptive IOException if
   * the backing stream has already been closed.
   *
   * @return the backing stream
   * @throws IOException if the backing stream has already been closed
   */
  private InputStream requireStream() throws IOException
  {
    // Taking the lock ensures the null check sees the value close last wrote.
    synchronized (closeLock) {
      if (stream == null)
        throw new IOException("Connection Closed");

      return stream;
    }
  }


  // ---------------------- TIMER ACCESSORS & MUTATORS ----------------------  

  /**
   * Returns the number of milliseconds that have elapsed since the last data
   * was read from this instance.
   *
   * @return elapsed milliseconds since last bytes read (or since creation if
   *         nothing has been read yet)
   */
  public long getElapsedMillis()
  {
    // Counts from construction until the first byte arrives, because Stopwatch starts timing in
    // its constructor.
    return timer.elapsedMillis();
  }

  
  // ---------------------- OVERRIDEN INPUTSTREAM MEMBERS ----------------------  

  @Override
  public int available() throws IOException
  {
    // requireStream reacquires closeLock reentrantly, so close() waits for this call to finish.
    synchronized (closeLock) {
      return requireStream().available();
    }
  }

  @Override
  public void close() throws IOException
  {
    synchronized (closeLock) {
      try {
        if (stream != null)
          stream.close();
      }
      finally {
        // Nulled in finally so the instance counts as closed even if the backing close throws. A
        // second close() does nothing.
        stream = null;
      }
    }
  }

  @Override
  public int read() throws IOException
  {
    synchronized (readLock) {
      // requireStream takes closeLock inside readLock, and close never takes readLock, so the two
      // locks cannot deadlock.
      int b = requireStream().read();
      // End of stream (-1) does not reset the timer, so idle time keeps growing after EOF.
      if (b >= 0)
        timer.reset();

      return b;
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    synchronized (readLock) {
      // Like read(), this needs no argument checks of its own; the backing stream validates the
      // offset and length.
      int n = requireStream().read(buffer, offset, length);
      // A read of 0 bytes or -1 leaves the timer untouched.
      if (n > 0)
        timer.reset();

      return n;
    }
  }

}
