/*
 * Handles a single HTTP request on an accepted socket in its own thread. The constructor wraps the
 * socket streams in idle-timing streams and starts a SessionThread that calls serve. serve holds a
 * partial wake lock while handleRequest checks credentials and permissions and dispatches the
 * request. When serve ends it sets closeState, and checkTimeout, called from outside, turns that
 * latch or an expired idle time into a call to close.
 */
package com.wellelix.android.athena.host;

import android.os.PowerManager;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.core.IdleTimerInputStream;
import com.wellelix.android.athena.core.IdleTimerOutputStream;
import com.wellelix.android.athena.core.HttpRequest;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;

class ClientSession
{
	private ServerHost server = null;

	private HostConfig settings = null;

	private Socket socket = null;

	private IdleTimerInputStream requestReader = null;

	private IdleTimerOutputStream responseWriter = null;

	private BooleanLatch closeState = null;

	private Thread sessionThread = null;

	public ClientSession(ServerHost server, HostConfig settings, Socket socket)
	throws IOException
	{
		if (server == null)
			throw new NullPointerException();

		if (settings == null)
			throw new NullPointerException();

		if (socket == null)
			throw new NullPointerException();

		this.server = server;
		this.settings = settings;
		this.socket = socket;

		this.requestReader = new IdleTimerInputStream(this.socket.getInputStream());
		this.responseWriter = new IdleTimerOutputStream(this.socket.getOutputStream(), 8192);

		this.closeState = new BooleanLatch();

		// The thread starts last, after every field is assigned, because serve reads those fields
		// at once on that thread.
		this.sessionThread = new SessionThread(this, "ListenSession");
		this.sessionThread.start();
	}

	private void log(int level, String message)
	{
		this.server.getLogger().log(level, "Listen", message);
	}

	final void serve()
	{
		try
		{
			try
			{
				WakeLockHolder sessionHolder = WakeLockHolder.acquire(this.server.getContext(), PowerManager.PARTIAL_WAKE_LOCK, "ListenSession");
				// Stream errors from the request are dropped silently, other exceptions are logged
				// at level 2, and the wake lock is released in either case.
				try
				{
					this.handleRequest();
				}
				catch (IOException ioErr)
				{
				}
				finally
				{
					sessionHolder.release();
				}
			}
			catch (Exception runErr)
			{
				this.log(2, runErr.toString());
			}
		}
		finally
		{
			try
			{
				this.responseWriter.flush();
			}
			catch (Exception flushErr)
			{
			}

			// Setting the latch after the final flush marks the session as finished, so the next
			// checkTimeout call closes it.
			this.closeState.setSignaled(true);
		}
	}

	private void handleRequest()
	throws IOException
	{
		HttpRequest request = new HttpRequest();
		request.read(this.requestReader);

		String[] user = AppInfo.parseCredentials(request.getHeader("Authorization"));

		// Without credentials the level stays 0, and isAllowed judges the request at that level.
		int level = 0;
		if (user != null)
			level = this.server.getUserLevel(user[0], user[1]);

		String resource = AppInfo.normalizePath(request.getResource());
		if (!this.server.isAllowed("PATH:" + resource, level))
		{
			// The declared body is skipped before the 401 is sent, with 0 as the fallback length.
			this.requestReader.skip(AppInfo.parseLong(request.getHeader("Content-Length"), 0L));

			this.server.sendStatus(this.responseWriter, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}

		String soapAction = AppInfo.parseAction(request.getHeader("SOAPAction"));
		if (soapAction != null && !this.server.isAllowed("SOAP:" + soapAction, level))
		{
			this.requestReader.skip(AppInfo.parseLong(request.getHeader("Content-Length"), 0L));

			this.server.sendStatus(this.responseWriter, HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}

		request.addHeader("X-Athena-User-Level", Integer.toString(level));

		AbstractHandler[] handlers = this.server.getHandlers();
		// Handlers are tried in the order getHandlers returns them, and the first whose accepts
		// returns true takes both streams; later handlers are never consulted.
		for (AbstractHandler handler : handlers)
		{
			if (handler.accepts(request))
			{
				handler.handleStream(request, this.requestReader, this.responseWriter);
				return;
			}
		}

		// Without a matching handler only GET falls through to sendFile. Other methods get 405.
		if (request.getMethod().compareTo("GET") != 0)
		{
			this.requestReader.skip(AppInfo.parseLong(request.getHeader("Content-Length"), 0L));

			this.server.sendStatus(this.responseWriter, HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}

		this.server.sendFile(this.responseWriter, resource);
	}

	public synchronized void close()
	{
		// The latch is set first. Shutting down and closing the socket then unblocks any read or
		// write the session thread is waiting in, which lets the join below finish.
		this.closeState.setSignaled(true);

		try
		{
			this.socket.shutdownInput();
		}
		catch (Exception shutdownErr)
		{
		}

		try
		{
			this.socket.shutdownOutput();
		}
		catch (Exception shutdownErr)
		{
		}

		try
		{
			this.socket.close();
		}
		catch (Exception closeErr)
		{
		}

		try
		{
			while (this.sessionThread.isAlive())
			{
				try
				{
					this.sessionThread.join();
				}
				catch (Exception joinErr)
				{
				}
			}
		}
		catch (Exception err)
		{
			return;
		}

		try
		{
			this.requestReader.close();
		}
		catch (Exception closeErr)
		{
		}

		try
		{
			this.responseWriter.close();
		}
		catch (Exception closeErr)
		{
		}

		try
		{
			this.socket.close();
		}
		catch (Exception closeErr)
		{
		}
	}

	public synchronized boolean checkTimeout()
	{
		if (!this.closeState.isSignaled())
		{
			long timeout = this.settings.getListen().getIdleTimeout();
			// A timeout of zero or below disables idle closing.
			if (timeout > 0L)
			{
				// The smaller idle time wins, so both directions must be idle. With a 30000 ms
				// timeout, 40000 ms since the last read but 5000 ms since the last write gives
				// 5000, and the session stays open.
				long elapsed = Math.min(this.requestReader.getElapsedMillis(),
					this.responseWriter.getElapsedMillis());
				if (elapsed >= timeout)
					this.closeState.setSignaled(true);
			}
		}

		if (this.closeState.isSignaled())
		{
			this.close();
			return (true);
		}

		return (false);
	}
}
