/*
 * Registers open sessions by id and is the single place where sessions are destroyed, both on
 * request and when they expire. A daemon thread checks for expired master sessions every interval
 * while sessions exist, and getSession also destroys an expired session lazily when it is looked
 * up. Listeners hear of each creation and destruction inside a ServerSessionContext for that
 * session. Destroying a master session first destroys its sub sessions and finally logs the user
 * out through its security manager.
 */
package com.obnodor.rad.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obnodor.util.log.LoggerFactory;

import jvx.rad.remote.SessionExpiredException;
import jvx.rad.server.ISession;
import jvx.rad.server.event.ISessionListener;

/**
 * The <code>SessionManager</code> holds the open sessions of the server, ends expired sessions and
 * tells the session listeners about created and destroyed sessions.
 */
public class SessionManager
{
	/** the interval of the expiry checks in milliseconds. */
	private static final long CHECK_INTERVAL = 10000L;
	
	/** the open sessions by id. */
	private final Map<Object, AbstractSession> sessions = new ConcurrentHashMap<Object, AbstractSession>();
	
	/** the session listeners. */
	private final List<ISessionListener> listeners = new CopyOnWriteArrayList<ISessionListener>();
	
	/** the thread that ends expired sessions. */
	private Thread expiryThread;
	
	/**
	 * Creates a new <code>SessionManager</code>.
	 */
	SessionManager()
	{
	}
	
	/**
	 * Adds a session listener.
	 * 
	 * @param pListener the listener
	 */
	public void addSessionListener(ISessionListener pListener)
	{
		if (pListener != null && !listeners.contains(pListener))
		{
			listeners.add(pListener);
		}
	}

	/**
	 * Removes a session listener.
	 * 
	 * @param pListener the listener
	 */
	public void removeSessionListener(ISessionListener pListener)
	{
		listeners.remove(pListener);
	}
	
	/**
	 * Gets an open session.
	 * 
	 * @param pId the session id
	 * @return the session
	 * @throws SessionExpiredException if there is no such session or it has expired
	 */
	public ISession get(Object pId)
	{
		return getSession(pId);
	}
	
	/**
	 * Gets an open session.
	 * 
	 * @param pId the session id
	 * @return the session
	 * @throws SessionExpiredException if there is no such session or it has expired
	 */
	AbstractSession getSession(Object pId)
	{
		// A null id is turned into null here because ConcurrentHashMap rejects a null key, so it
		// ends in SessionExpiredException like an unknown id.
		AbstractSession session = pId == null ? null : sessions.get(pId);
		
		if (session != null && session.isExpired(System.currentTimeMillis()))
		{
			// Expiry is also checked on each lookup, so an expired session is gone before the
			// expiry thread runs again.
			destroy(session);
			
			session = null;
		}
		
		if (session == null)
		{
			throw new SessionExpiredException("Session expired '" + pId + "'");
		}
		
		return session;
	}
	
	/**
	 * Gets all open sessions.
	 * 
	 * @return the sessions
	 */
	public List<ISession> getSessions()
	{
		return new ArrayList<ISession>(sessions.values());
	}
	
	/**
	 * Adds a new session and tells the listeners. If a listener fails, the session is destroyed
	 * and the error is thrown.
	 * 
	 * @param pSession the session
	 */
	void add(AbstractSession pSession)
	{
		// The session is put into the map before the listeners run, so listeners can already look
		// it up, and before the expiry thread starts, so its loop sees a non-empty map.
		sessions.put(pSession.getId(), pSession);
		
		if (pSession instanceof SubSession)
		{
			((SubSession)pSession).getMasterSession().addSubSession((SubSession)pSession);
		}
		
		startExpiryThread();
		
		try
		{
			ServerSessionContext context = new ServerSessionContext(pSession);
			
			try
			{
				for (ISessionListener listener : listeners)
				{
					listener.sessionCreated(pSession);
				}
			}
			finally
			{
				context.release();
			}
		}
		catch (RuntimeException re)
		{
			destroy(pSession);
			
			throw re;
		}
		catch (Error er)
		{
			destroy(pSession);
			
			throw er;
		}
	}
	
	/**
	 * Destroys a session: the sub sessions of a master session first, then the session itself. The
	 * listeners are told and the user of a master session is logged out.
	 * 
	 * @param pSession the session
	 */
	void destroy(AbstractSession pSession)
	{
		// A failed remove means the session was already destroyed, which makes destroy idempotent
		// and safe to call from the expiry thread and from requests at the same time.
		if (sessions.remove(pSession.getId()) == null)
		{
			return;
		}
		
		if (pSession instanceof MasterSession)
		{
			for (ISession sub : ((MasterSession)pSession).getSubSessions())
			{
				// Sub sessions are destroyed first, so their listeners run while the master
				// session is still alive.
				destroy((AbstractSession)sub);
			}
		}
		else if (pSession instanceof SubSession)
		{
			((SubSession)pSession).getMasterSession().removeSubSession((SubSession)pSession);
		}
		
		ServerSessionContext context = new ServerSessionContext(pSession);
		
		try
		{
			for (ISessionListener listener : listeners)
			{
				try
				{
					listener.sessionDestroyed(pSession);
				}
				catch (Throwable th)
				{
					// A failing listener is logged, so the remaining listeners and the logout
					// still run.
					LoggerFactory.getInstance(SessionManager.class).error(th);
				}
			}
			
			if (pSession instanceof MasterSession && ((MasterSession)pSession).getSecurityManager() != null)
			{
				try
				{
					((MasterSession)pSession).getSecurityManager().logout(pSession);
				}
				catch (Throwable th)
				{
					LoggerFactory.getInstance(SessionManager.class).error(th);
				}
			}
		}
		finally
		{
			context.release();
		}
	}
	
	/**
	 * Ends all expired sessions.
	 */
	void destroyExpired()
	{
		long lNow = System.currentTimeMillis();
		
		// Copying the values keeps the loop stable while destroy removes entries. Only master
		// sessions are checked, because a sub session expires with its master and ends with it.
		for (AbstractSession session : new ArrayList<AbstractSession>(sessions.values()))
		{
			if (session instanceof MasterSession && session.isExpired(lNow))
			{
				destroy(session);
			}
		}
	}
	
	/**
	 * Starts the thread that ends expired sessions, if it does not run.
	 */
	private synchronized void startExpiryThread()
	{
		// Synchronized, so concurrent adds do not start two threads; a thread that ended because
		// the map was empty is replaced by a new one.
		if (expiryThread != null && expiryThread.isAlive())
		{
			return;
		}
		
		expiryThread = new Thread(new Runnable()
		{
			/**
			 * Ends expired sessions in the interval, while there are sessions.
			 */
			public void run()
			{
				// The loop ends once no sessions are left, and the next add starts a new thread.
				while (!sessions.isEmpty())
				{
					try
					{
						Thread.sleep(CHECK_INTERVAL);
					}
					catch (InterruptedException ie)
					{
						return;
					}
					
					destroyExpired();
				}
			}
		}, "SessionManager expiry");
		
		// As a daemon thread it does not keep the JVM running.
		expiryThread.setDaemon(true);
		expiryThread.start();
	}
	
}	// SessionManager
