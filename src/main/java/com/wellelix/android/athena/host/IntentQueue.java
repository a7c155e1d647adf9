/*
 * Process-wide bounded queue of Intent copies. enqueue never blocks and drops the oldest entry
 * when all 100 slots are full, while take blocks until an Intent is available.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;

import java.util.concurrent.ArrayBlockingQueue;

class IntentQueue
{
	private static IntentQueue instance = null;

	private final ArrayBlockingQueue queue;

	private IntentQueue()
	{
		this.queue = new ArrayBlockingQueue(100);
	}

	public static synchronized IntentQueue getInstance()
	{
		if (IntentQueue.instance == null)
			IntentQueue.instance = new IntentQueue();

		return (IntentQueue.instance);
	}

	public Intent take()
	throws InterruptedException
	{
		return ((Intent)this.queue.take());
	}

	public void enqueue(Intent intent)
	{
		if (intent == null)
			return;

		// Locking the queue keeps concurrent enqueues from interleaving their poll and offer.
		synchronized (this.queue)
		{
			Intent copy = new Intent(intent);

			if (!this.queue.offer(copy))
			{
				// Queue full!
				this.queue.poll();

				this.queue.offer(copy);
			}
		}
	}
}
