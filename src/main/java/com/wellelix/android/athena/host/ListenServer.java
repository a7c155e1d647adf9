package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.ServerHost;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Primary listener server. Manages incoming connections.
 */
class ListenServer {

	/**
	 * Server host that serves the requests.
	 */
	private ServerHost host = null;
	
	/**
	 * Listen configuration.
	 */
	private HostConfig config = null;
		
	/**
	 * Stop signal.
	 */
	private BooleanLatch stopFlag = null;
		
	/**
	 * Server thread.
	 */
	private Thread listenThread = null;
	
	/**
	 * Creates a new Primary server.
	 */
	public ListenServer (ServerHost host, HostConfig config) {
		if (host == null)
			throw new NullPointerException ();
		if (config == null)
			throw new NullPointerException ();
		this.host = host;
		this.config = config;
		stopFlag = new BooleanLatch ();
		// Fields are assigned before the thread starts, because listen reads them on that thread
		// right away.
		listenThread = new ListenThread (this, "ListenServer");
		listenThread.start ();
	}
	
	private void log (int priority, String message) {
		host.getLogger ().log (priority, "Listen", message);
	}

	/**
	 * Creates a listen server and manages connections.
	 */
	final void listen () {
		ServerSocket listener = null;
		List <ClientSession> clients = null;
		try {
			final int port = config.getListen ().getPort ();
			log (3, "Binding to port " + port);
			// Backlog of 10 pending connections.
			listener = new ServerSocket (port, 10);
			// accept times out every second, so the stop flag is checked at least once per second.
			listener.setSoTimeout (1000);
			log (3, "Listening on port " + listener.getLocalPort ());

			final int MAX_CLIENTS = config.getListen ().getMaxSessions ();
			clients = new ArrayList <ClientSession> (MAX_CLIENTS);

			// Listen for a request.
			while (!stopFlag.isSignaled ()) {
				Socket s = null;

				// Reap dead clients.
				for (int i = 0; i < clients.size (); ) {
					if (clients.get (i).checkTimeout ()) {
						clients.remove (i);
					} else {
						i++;
					}
				}
				
				// Don't allow more than x simultaneous connections.
				if (clients.size () == MAX_CLIENTS)  {
					// At the limit, this waits up to a second or until stop is signalled, then
					// checks timeouts again.
					stopFlag.awaitSignal (1000L);
					continue;
				}

				try {
					s = listener.accept ();
					clients.add (new ClientSession (host, config, s));
					// The session now owns the socket. Clearing s keeps the finally block from
					// closing it.
					s = null;
				}
				catch (InterruptedIOException ex) { }
				finally
				{
					if (null != s) s.close ();
				}
			}
		} catch (Exception ex) {
			log (1, ex.toString ());
		} finally {
			try {
				// Errors while closing clients are ignored so the listener still gets closed.
				for (ClientSession client : clients) {
					client.close ();
				}
			} catch (Exception ex) { }
			try { listener.close (); } catch (Exception ex) { }
		}
	}
	
	/**
	 * Signals the server to stop accepting and shut down.
	 */
	public synchronized void stop () {
		try { 
			stopFlag.setSignaled (true);
			// Loops because join can return early on interruption. stop returns only once listen
			// has finished.
			while (listenThread.isAlive ())
			{
				try { listenThread.join (); }
				catch (Exception ex) { }
			}
		} catch (Exception ex) { }
	}
}
