package com.wellelix.android.athena.core;

/**
 * Does nothing more than limit waiting threads to only being notified
 * when external writes actually change the signal status.
 */
public final class BooleanLatch
{
	private boolean signaled = false;


	/**
	 * Creates a new instance of this class, defaulting to <code>false</code> for
	 * the signaled status.
	 */
	public BooleanLatch() { }


	/**
	 * Sets this object's signal status, waking any waiting threads
	 * if the status changes to <code>true</code>.
	 *
	 * @param signaled status to set
	 */
	public void setSignaled(boolean signaled)
	{
		synchronized (this) {
			// Threads are woken only on a change from false to true. Setting false, or repeating
			// the current value, wakes nobody.
			if (this.signaled != signaled) {
				this.signaled = signaled;
				if (this.signaled) {
					this.notifyAll();
				}
			}
		}
	}

	/**
	 * Tells whether or not this latch has been signaled.
	 *
	 * @return <code>true</code> if this object's signaled status is true
	 */
	public boolean isSignaled()
	{
		synchronized (this) {
			return this.signaled;
		}
	}


	/**
	 * Waits for this instance to be signaled if it has not been signaled yet.
	 *
	 * @param timeoutMillis maximum number of milliseconds to wait
	 *
	 * @return <code>true</code> if this object's signalled status is <code>true</code>
	 *
	 * @throws InterruptedException if the thread is interrupted while waiting
	 *
	 * @see java.lang.Object#wait(long)
	 */
	public boolean awaitSignal(long timeoutMillis) throws InterruptedException
	{
		// Only wait if we've not yet been signalled.
		synchronized (this) {
			// Once signaled, this returns true immediately until setSignaled(false) is called.
			if (this.signaled == false) {
				// Waits only once, so a timeout or spurious wakeup can return false; callers use
				// the return value. Per Object.wait, 0 waits with no timeout and a negative value
				// throws IllegalArgumentException.
				this.wait(timeoutMillis);
			}
			return this.signaled;
		}
	}

}
