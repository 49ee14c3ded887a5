package com.obnodor.rad.server;

import jvx.rad.server.ISession;

/**
 * The <code>IMasterSession</code> is the session of a logged in user, opened by a master connection.
 */
public interface IMasterSession extends ISession
{
	/**
	 * Gets the open sub sessions.
	 * 
	 * @return the sub sessions
	 */
	public ISession[] getSubSessions();
	
}	// IMasterSession
