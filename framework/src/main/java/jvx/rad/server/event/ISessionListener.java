package jvx.rad.server.event;

import jvx.rad.server.ISession;

/**
 * The <code>ISessionListener</code> is told when sessions are created and destroyed.
 */
public interface ISessionListener
{
	/**
	 * Called after a session was created.
	 * 
	 * @param pSession the session
	 */
	public void sessionCreated(ISession pSession);
	
	/**
	 * Called when a session is destroyed.
	 * 
	 * @param pSession the session
	 */
	public void sessionDestroyed(ISession pSession);
	
}	// ISessionListener
