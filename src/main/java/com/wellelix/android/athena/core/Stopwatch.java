package com.wellelix.android.athena.core;

import android.os.SystemClock;

/**
 * Simple synchronous timing class.
 */
public final class Stopwatch
{
	private long startTime = 0;
	private long limitMillis = 0;


	/**
	 * Creates a new instance of this class. The underlying timer is reset to
	 * 0 milliseconds.
	 */
	public Stopwatch()
	{
		// Timing starts at construction with no limit.
		reset();
	}

	/**
	 * Creates a new instance of this class, reset and with a limit.
	 *
	 * @param limit number of milliseconds to wait
	 *
	 * @see #resetWithLimit(long)
	 */
	public Stopwatch(long limit)
	{
		resetWithLimit(limit);
	}


	/**
	 * Returns the milliseconds since boot.
	 *
	 * @return value of {@link SystemClock#elapsedRealtime()}
	 */
	private static final long now()
	{
		// elapsedRealtime is monotonic and includes deep sleep, so changes to the wall clock do
		// not affect measurements.
		return SystemClock.elapsedRealtime();
	}


	/**
	 * Resets the timer with no limit.
	 */
	public synchronized void reset()
	{
		// With a limit of 0, remainingMillis() always returns 0.
		resetWithLimit(0);
	}

	/**
	 * Resets the timer elapsed time counter, setting the number of milliseconds
	 * remaining until completion is reached.
	 *
	 * @param limit number of milliseconds
	 */
	public synchronized void resetWithLimit(long limit)
	{
		this.startTime = now();
		this.limitMillis = limit;
	}


	/**
	 * Gets the number of milliseconds since the last reset of the timer.
	 *
	 * @return how long since last reset
	 */
	public synchronized long elapsedMillis()
	{
		return (now() - startTime);
	}

	/**
	 * Returns the remaining milliseconds until a limit is reached.
	 *
	 * @return milliseconds between 0 and the previously specified limit
	 */
	public synchronized long remainingMillis()
	{
		long elapsed = elapsedMillis();

		// Example with a limit of 5000 and 1200 elapsed: 3800 is returned. Once elapsed reaches
		// the limit the result is 0, never negative.
		if (elapsed < limitMillis)
			return (limitMillis - elapsed);

		return 0;
	}

}
