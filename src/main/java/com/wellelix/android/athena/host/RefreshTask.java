/*
 * Runs after the delay set by scheduleRefresh. Under engine.lock it clears the pending handler so
 * later events can schedule again, then it restarts the engine with start(false) unless the engine
 * thread is null.
 */
package com.wellelix.android.athena.host;

// Refresh Task:
/*package*/ class RefreshTask implements Runnable
{
// Variables:
	/*package*/ final EngineEventReceiver receiver;
	
// Constructor:
	/*package*/ RefreshTask(EngineEventReceiver receiver) { this.receiver = receiver; }
	
// Run Delayed Refresh:
	@Override
	public void run()
	{
		synchronized (receiver.engine.lock)
		{
			receiver.delayHandler = null;
			if (receiver.engine.thread == null) return;
		}
		receiver.engine.start(false);
	}
}
