/*
 * Runs a ClientSession's serve method; ClientSession's constructor creates and starts this thread.
 */
package com.wellelix.android.athena.host;

class SessionThread extends Thread
{
	final ClientSession session;

	SessionThread(ClientSession session, String name)
	{
		super(name);

		this.session = session;
	}

	@Override
	public void run()
	{
		this.session.serve();
	}
}
