/*
 * A named thread whose only work is to run HostEngine.runLoop.
 */
package com.wellelix.android.athena.host;

/*package*/ class EngineThread extends Thread
{
// Variables:
	/*package*/ final HostEngine engine;
	
// Constructor:
	/*package*/ EngineThread(HostEngine engine, String name)
	{
		super(name);
		this.engine = engine;
	}
	
// Main Thread Loop:
	@Override
	public void run() { engine.runLoop(); }
}
