/*
 * Closes the server's sessions and frees security manager resources, either for one application or
 * for every application whose security manager uses a given database url. It shares the server's
 * session manager and its map of cached security managers by application name. Releasing a manager
 * keeps it in the map for later sessions, while removing it takes it out of the map so the next
 * master session builds a new one. Failures while releasing are logged and never passed to the
 * caller.
 */
package com.obnodor.rad.server;

import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.server.ISession;

/**
 * The <code>Monitoring</code> manages the resources of the applications running on the server:
 * their sessions and their security managers.
 */
public class Monitoring
{
	/** the server. */
	private final Server server;
	
	/**
	 * Creates a new <code>Monitoring</code>.
	 * 
	 * @param pServer the server
	 */
	Monitoring(Server pServer)
	{
		server = pServer;
	}
	
	/**
	 * Closes all sessions of an application, or of the applications whose security manager uses
	 * the database with the given url, and the database connections of their security managers.
	 * 
	 * @param pApplicationOrUrl the application name or the database url
	 */
	public void closeConnections(String pApplicationOrUrl)
	{
		// The map of security managers is a ConcurrentHashMap, which rejects a null key, and
		// matches calls equals on the argument, so a null argument must stop here.
		if (pApplicationOrUrl == null)
		{
			return;
		}
		
		// getSessions hands back a copy of the open sessions, so destroying sessions inside this
		// loop does not disturb the iteration.
		for (ISession session : server.getSessionManager().getSessions())
		{
			// Only master sessions are checked, because destroying a master session also ends its
			// sub sessions.
			if (session instanceof MasterSession && matches(session, pApplicationOrUrl))
			{
				server.destroySession(session.getId());
				
				// For a url match the session's application name is not the argument, so the
				// manager of that session's application is released here.
				releaseSecurityManager(session.getApplicationName());
			}
		}
		
		// Covers an application that is cached but has no open session; a url that is no map key
		// finds nothing.
		releaseSecurityManager(pApplicationOrUrl);
	}
	
	/**
	 * Releases the resources of the security manager of an application. It stays in use.
	 * 
	 * @param pApplicationName the application name
	 */
	public void releaseSecurityManager(String pApplicationName)
	{
		ISecurityManager manager = server.getSecurityManagers().get(pApplicationName);
		
		if (manager != null)
		{
			release(manager);
		}
	}
	
	/**
	 * Releases and forgets the security manager of an application. The next session creates a new one.
	 * 
	 * @param pApplicationName the application name
	 */
	public void removeSecurityManager(String pApplicationName)
	{
		ISecurityManager manager = server.getSecurityManagers().remove(pApplicationName);
		
		if (manager != null)
		{
			release(manager);
		}
	}
	
	/**
	 * Releases a security manager and logs errors.
	 * 
	 * @param pManager the security manager
	 */
	private void release(ISecurityManager pManager)
	{
		try
		{
			pManager.release();
		}
		catch (Throwable th)
		{
			// Logging instead of throwing lets closeConnections go on with the remaining sessions.
			LoggerFactory.getInstance(Monitoring.class).error(th);
		}
	}
	
	/**
	 * Gets whether a session belongs to an application or uses a database.
	 * 
	 * @param pSession the session
	 * @param pApplicationOrUrl the application name or the database url
	 * @return <code>true</code> if it matches
	 */
	private boolean matches(ISession pSession, String pApplicationOrUrl)
	{
		if (pApplicationOrUrl.equals(pSession.getApplicationName()))
		{
			return true;
		}
		
		try
		{
			// Any error while reading the session's configuration counts as no match, so one
			// unreadable configuration does not stop the loop in closeConnections.
			return pApplicationOrUrl.equals(pSession.getConfig().getProperty("/application/securitymanager/database/url"));
		}
		catch (Throwable th)
		{
			return false;
		}
	}
	
}	// Monitoring
