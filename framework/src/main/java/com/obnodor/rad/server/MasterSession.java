/*
 * Represents a logged-in user's session for one application. Besides the base session data, it
 * keeps the authenticating security manager, an optional access controller and a synchronized list
 * of sub sessions that package code adds and removes. A timeout in seconds, mirrored into two
 * session properties, drives expiry, and activity in any sub session keeps the master alive.
 */
package com.obnodor.rad.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.rad.server.security.ISecurityManager;

import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.ISession;

/**
 * The <code>MasterSession</code> is the session of a logged in user: it knows the security manager
 * that authenticated the user, the access controller for sub sessions and the sub sessions.
 */
public class MasterSession extends AbstractSession implements IMasterSession
{
	/** the default timeout in seconds. */
	public static final int DEFAULT_TIMEOUT = 30 * 60;
	
	/** the application name. */
	private final String applicationName;
	
	/** the sub sessions. */
	private final List<SubSession> subSessions = new ArrayList<SubSession>();
	
	/** the security manager. */
	private ISecurityManager securityManager;
	
	/** the access controller, or <code>null</code> if every life-cycle object is allowed. */
	private IAccessController accessController;
	
	/** the timeout in seconds, <code>&lt;= 0</code> for no timeout. */
	private volatile int timeout;
	
	/**
	 * Creates a new <code>MasterSession</code>.
	 * 
	 * @param pServer the server
	 * @param pApplicationName the application name
	 * @param pProperties the properties sent by the client
	 */
	public MasterSession(Server pServer, String pApplicationName, Map<String, Object> pProperties)
	{
		super(pServer, pProperties);
		
		applicationName = pApplicationName;
		
		// Goes through setTimeout, so both timeout properties exist from the start with the
		// 30-minute default.
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ISession[] getSubSessions()
	{
		synchronized (subSessions)
		{
			// Returns a copy, so callers can iterate while sub sessions are added or removed.
			return subSessions.toArray(new ISession[subSessions.size()]);
		}
	}
	
	/**
	 * Adds a sub session.
	 * 
	 * @param pSession the sub session
	 */
	void addSubSession(SubSession pSession)
	{
		synchronized (subSessions)
		{
			subSessions.add(pSession);
		}
	}
	
	/**
	 * Removes a sub session.
	 * 
	 * @param pSession the sub session
	 */
	void removeSubSession(SubSession pSession)
	{
		synchronized (subSessions)
		{
			subSessions.remove(pSession);
		}
	}
	
	/**
	 * Gets the security manager.
	 * 
	 * @return the security manager
	 */
	public ISecurityManager getSecurityManager()
	{
		return securityManager;
	}
	
	/**
	 * Sets the security manager.
	 * 
	 * @param pSecurityManager the security manager
	 */
	void setSecurityManager(ISecurityManager pSecurityManager)
	{
		securityManager = pSecurityManager;
	}
	
	/**
	 * Gets the access controller.
	 * 
	 * @return the access controller, or <code>null</code> if every life-cycle object is allowed
	 */
	public IAccessController getAccessController()
	{
		return accessController;
	}
	
	/**
	 * Sets the access controller.
	 * 
	 * @param pAccessController the access controller
	 */
	void setAccessController(IAccessController pAccessController)
	{
		accessController = pAccessController;
	}
	
	/**
	 * Sets the timeout.
	 * 
	 * @param pSeconds the timeout in seconds, <code>&lt;= 0</code> for no timeout
	 */
	public void setTimeout(int pSeconds)
	{
		// The field is volatile, so an expiry check on another thread sees the new value.
		timeout = pSeconds;
		
		setProperty(IConnectionConstants.SESSION_TIMEOUT_SECONDS, Integer.valueOf(pSeconds));
		// This property is in minutes, rounded down but at least 1: 1800 s gives 30, 90 s gives 1
		// and 30 s gives 1. Zero or negative values pass through unchanged to mean no timeout.
		setProperty(IConnectionConstants.SESSION_TIMEOUT, Integer.valueOf(pSeconds <= 0 ? pSeconds : Math.max(1, pSeconds / 60)));
	}
	
	/**
	 * Gets the timeout.
	 * 
	 * @return the timeout in seconds, <code>&lt;= 0</code> for no timeout
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExpired(long pNow)
	{
		// Without a timeout the session never expires on its own.
		if (timeout <= 0)
		{
			return false;
		}
		
		long lLastAccess = getLastAccessTime();
		
		// The newest access over the master and all its sub sessions counts, so a user working
		// only in a sub session keeps the master alive.
		for (ISession sub : getSubSessions())
		{
			lLastAccess = Math.max(lLastAccess, sub.getLastAccessTime());
		}
		
		// Compares milliseconds: a timeout of 1800 expires after more than 1,800,000 ms since the
		// last access. The 1000L multiplier makes the product a long, so large timeouts don't
		// overflow int.
		return pNow - lLastAccess > timeout * 1000L;
	}
	
}	// MasterSession
