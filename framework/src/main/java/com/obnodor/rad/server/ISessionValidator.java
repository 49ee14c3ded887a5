package com.obnodor.rad.server;

import com.obnodor.rad.server.security.ISecurityManager;

import jvx.rad.server.ISession;

/**
 * An {@link IInjectObject}, or the access controller of a
 * {@link com.obnodor.rad.server.security.DBSecurityManager}, that is an
 * <code>ISessionValidator</code> decides, after the authentication, whether a new master session
 * may be used, and may set its properties.
 */
public interface ISessionValidator
{
	/**
	 * Validates a new master session.
	 * 
	 * @param pSession the new session
	 * @param pSecurityManager the security manager that authenticated the user
	 * @throws Exception if the session must not be used
	 */
	public void validate(ISession pSession, ISecurityManager pSecurityManager) throws Exception;
	
}	// ISessionValidator
