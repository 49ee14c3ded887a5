/*
 * open asks the transport for a session, then starts a daemon alive thread that sleeps for the
 * interval and calls setAndCheckAlive until the connection closes or the thread is replaced. close
 * first closes a copy of the registered sub connections, then stops the thread and closes the
 * session while holding the instance lock. open, the end of close, setAliveInterval and the expiry
 * path synchronize on the instance, and the sub connection list has its own lock. Each alive
 * thread compares itself with the aliveThread field to know whether it is still current.
 */
package jvx.rad.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MasterConnection</code> opens a master session of an application on the server: the
 * user is authenticated by the security manager of the application and the session gets its
 * life-cycle object. Sub connections open sub sessions of it, with their own life-cycle objects.
 * While open, the connection tells the server in the alive interval that it is still alive.
 */
public class MasterConnection extends AbstractConnection
{
	/** the default alive interval in milliseconds. */
	public static final long DEFAULT_ALIVE_INTERVAL = 30000L;
	
	/** the open sub connections. */
	private final List<SubConnection> subConnections = new ArrayList<SubConnection>();
	
	/** the alive interval in milliseconds, <code>&lt;= 0</code> for no alive checks. */
	private long aliveInterval = DEFAULT_ALIVE_INTERVAL;
	
	/** the alive thread. */
	private Thread aliveThread;
	
	/**
	 * Creates a new <code>MasterConnection</code>.
	 * 
	 * @param pConnection the transport to the server
	 */
	public MasterConnection(IConnection pConnection)
	{
		super(pConnection);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void open() throws Throwable
	{
		if (isOpen())
		{
			// A second open without close is refused, so one instance never holds two sessions.
			throw new ConnectionException("Connection is already open!");
		}
		
		try
		{
			connection.open(connectionInfo);
		}
		catch (Throwable th)
		{
			// Cleared in case the transport set an id before failing, so isOpen stays false after
			// a failed open.
			connectionInfo.setConnectionId(null);
			
			//send all properties again with the next try
			connectionInfo.markAllChanged();
			
			fireCallError(th);
			
			throw th;
		}
		
		// The thread starts only after the transport open succeeded; with an interval of 0 or
		// less, none is started.
		startAliveThread();
		
		fireConnectionOpened();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Throwable
	{
		List<SubConnection> liSubs;
		
		// Copied under the list lock, so closing the subs does not iterate over a list that may
		// change meanwhile.
		synchronized (subConnections)
		{
			liSubs = new ArrayList<SubConnection>(subConnections);
		}
		
		for (SubConnection sub : liSubs)
		{
			try
			{
				// An error from one sub connection stops neither the others nor the master close.
				sub.close();
			}
			catch (Throwable th)
			{
				//the master session closes its sub sessions anyway
			}
		}
		
		synchronized (this)
		{
			// Stopped before the session is closed, so no alive check runs against a closing
			// session; this also happens when the connection is not open.
			stopAliveThread();
			
			if (isOpen())
			{
				try
				{
					connection.close(connectionInfo);
				}
				finally
				{
					// Cleared in finally, so the connection counts as closed even if the transport
					// close throws; the closed event is then skipped and the error goes to the
					// caller.
					connectionInfo.setConnectionId(null);
				}
				
				// Inside reopen this event is hidden by the reopening flag of the base class.
				fireConnectionClosed();
			}
		}
	}
	
	/**
	 * Opens the session again, unless it is still alive and <code>pOnlyIfNotAlive</code> is set.
	 * 
	 * @param pOnlyIfNotAlive <code>true</code> to open a new session only when the current one is gone
	 * @throws Throwable if the session can not be opened
	 */
	public void reopen(boolean pOnlyIfNotAlive) throws Throwable
	{
		if (pOnlyIfNotAlive && isOpen())
		{
			try
			{
				// A live session means return at once, without events; false or any error drops
				// through so a new session is opened.
				if (connection.setAndCheckAlive(connectionInfo))
				{
					return;
				}
			}
			catch (Throwable th)
			{
				//not reachable, open again
			}
			
			// With the id cleared, reopen sees the connection as closed and skips close, so no
			// close request goes to a session that is gone.
			connectionInfo.setConnectionId(null);
		}
		
		reopen();
	}
	
	/**
	 * Sets the application name.
	 * 
	 * @param pApplicationName the application name
	 */
	public void setApplicationName(String pApplicationName)
	{
		// Stored as a ConnectionInfo field, not a property, so it fires no property event.
		connectionInfo.setApplicationName(pApplicationName);
	}
	
	/**
	 * Sets the class name of the life-cycle object of the master session. Without it, the server
	 * uses the life-cycle object of the application's configuration.
	 * 
	 * @param pLifeCycleName the class name
	 */
	public void setLifeCycleName(String pLifeCycleName)
	{
		setProperty(IConnectionConstants.LIFECYCLENAME, pLifeCycleName);
	}
	
	/**
	 * Gets the class name of the life-cycle object.
	 * 
	 * @return the class name
	 */
	public String getLifeCycleName()
	{
		return (String)getProperty(IConnectionConstants.LIFECYCLENAME);
	}
	
	/**
	 * Changes the password of the user.
	 * 
	 * @param pOldPassword the current password
	 * @param pNewPassword the new password
	 * @throws Throwable if the password could not be changed
	 */
	public void setNewPassword(String pOldPassword, String pNewPassword) throws Throwable
	{
		checkOpen();
		
		try
		{
			connection.setNewPassword(connectionInfo, pOldPassword, pNewPassword);
		}
		catch (Throwable th)
		{
			fireCallError(th);
			
			throw th;
		}
		
		// setPassword stores the value without a property event and marks it changed.
		setPassword(pNewPassword);
		
		//the new password is already known by the server
		connectionInfo.takeChangedProperties();
	}
	
	/**
	 * Creates a sub connection of this connection. It is opened with {@link SubConnection#open()}.
	 * 
	 * @param pLifeCycleName the class name of the life-cycle object of the sub session
	 * @return the sub connection
	 */
	public SubConnection createSubConnection(String pLifeCycleName)
	{
		return new SubConnection(this, pLifeCycleName);
	}
	
	/**
	 * Gets the open sub connections.
	 * 
	 * @return the sub connections
	 */
	public List<SubConnection> getSubConnections()
	{
		synchronized (subConnections)
		{
			return new ArrayList<SubConnection>(subConnections);
		}
	}
	
	/**
	 * Registers an opened sub connection.
	 * 
	 * @param pSubConnection the sub connection
	 */
	void addSubConnection(SubConnection pSubConnection)
	{
		synchronized (subConnections)
		{
			// Duplicates are ignored, so close never closes the same sub connection twice.
			if (!subConnections.contains(pSubConnection))
			{
				subConnections.add(pSubConnection);
			}
		}
	}
	
	/**
	 * Forgets a closed sub connection.
	 * 
	 * @param pSubConnection the sub connection
	 */
	void removeSubConnection(SubConnection pSubConnection)
	{
		synchronized (subConnections)
		{
			subConnections.remove(pSubConnection);
		}
	}

	/**
	 * Sets the interval of the alive checks.
	 * 
	 * @param pInterval the interval in milliseconds, <code>&lt;= 0</code> for no alive checks
	 */
	public synchronized void setAliveInterval(long pInterval)
	{
		// A running thread keeps the interval it copied, so the restart below is what applies a
		// new value. A value of 0 or less stops the thread and starts none; while closed, the
		// value takes effect at the next open.
		aliveInterval = pInterval;
		
		if (isOpen())
		{
			stopAliveThread();
			startAliveThread();
		}
	}
	
	/**
	 * Gets the interval of the alive checks.
	 * 
	 * @return the interval in milliseconds, <code>&lt;= 0</code> for no alive checks
	 */
	public long getAliveInterval()
	{
		return aliveInterval;
	}
	
	/**
	 * Tells the server that this connection is alive and checks that the session still exists.
	 * If it is gone, the connection is closed and the listeners get a {@link SessionExpiredException}.
	 * 
	 * @throws Throwable if the server can not be reached or the session expired
	 */
	public void setAndCheckAlive() throws Throwable
	{
		// A closed connection throws ConnectionException here without a callError event.
		checkOpen();
		
		boolean bAlive;
		
		try
		{
			bAlive = connection.setAndCheckAlive(connectionInfo);
		}
		catch (Throwable th)
		{
			fireCallError(th);
			
			throw th;
		}
		
		if (!bAlive)
		{
			// Built before the id is cleared, so the message still contains the old session id.
			SessionExpiredException see = new SessionExpiredException("Session expired '" + getConnectionId() + "'");

			synchronized (this)
			{
				// When run on the alive thread itself, stopAliveThread clears the field without
				// interrupting, and the thread's loop then ends.
				stopAliveThread();
				connectionInfo.setConnectionId(null);
			}
			
			// Listeners get only callError with the SessionExpiredException; no connectionClosed
			// event is fired for an expired session.
			fireCallError(see);
			
			throw see;
		}
	}
	
	/**
	 * Starts the thread for the alive checks, if an interval is set.
	 */
	private void startAliveThread()
	{
		// A non-null thread means one is already running, so a second start never creates two
		// alive threads.
		if (aliveInterval <= 0 || aliveThread != null)
		{
			return;
		}
		
		// Copied so the running thread does not see later changes to aliveInterval.
		final long lInterval = aliveInterval;
		
		aliveThread = new Thread(new Runnable()
		{
			/**
			 * Checks in the interval that the session is alive, while the connection is open.
			 */
			public void run()
			{
				Thread thCurrent = Thread.currentThread();
				
				// The loop ends when the field no longer points to this thread (stopped or
				// replaced) or the session is closed.
				while (aliveThread == thCurrent && isOpen())
				{
					try
					{
						Thread.sleep(lInterval);
					}
					catch (InterruptedException ie)
					{
						// The interrupt from stopAliveThread lands here and ends the thread.
						return;
					}
					
					// Checked again because close or stopAliveThread may have run during the
					// sleep.
					if (aliveThread == thCurrent && isOpen())
					{
						try
						{
							setAndCheckAlive();
						}
						catch (Throwable th)
						{
							//the listeners were told already
							if (!isOpen())
							{
								// Ends once the session is gone through expiry; other errors while
								// still open, such as an unreachable server, keep the loop
								// running.
								return;
							}
						}
					}
				}
			}
		}, "MasterConnection alive");
		
		aliveThread.setDaemon(true);
		aliveThread.start();
	}
	
	/**
	 * Stops the thread for the alive checks.
	 */
	private void stopAliveThread()
	{
		Thread thAlive = aliveThread;
		
		// Cleared before the interrupt, so a thread that misses the interrupt still leaves its
		// loop at the next identity check.
		aliveThread = null;
		
		// The current thread is not interrupted when the alive thread stops itself during expiry
		// handling, so its interrupt flag is not set.
		if (thAlive != null && thAlive != Thread.currentThread())
		{
			thAlive.interrupt();
		}
	}
	
}	// MasterConnection
