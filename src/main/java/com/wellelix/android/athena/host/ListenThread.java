/*
 * Runs the given ListenServer's listen loop on its own thread, with the given name.
 */
package com.wellelix.android.athena.host;

/**
 * Listen server thread.
 */
class ListenThread extends Thread {
	
	final ListenServer server;
	
	ListenThread (ListenServer server, String name) {
		super (name);
		this.server = server;
	}
	
	@Override
	public void run () {
		server.listen ();
	}
}
