package com.obnodor.rad.server.security;

import jvx.rad.server.ISession;

/**
 * The <code>ISecurityManager</code> authenticates the users of an application and decides which
 * life-cycle objects they may use.
 */
public interface ISecurityManager
{
	/**
	 * Validates the user name and password of a new master session.
	 * 
	 * @param pSession the new session
	 * @throws Exception if the authentication fails
	 */
	public void validateAuthentication(ISession pSession) throws Exception;
	
	/**
	 * Changes the password of the user of a session. The current password is the session's
	 * password, the new one the property <code>client.password.new</code>.
	 * 
	 * @param pSession the session
	 * @throws Exception if the password can not be changed
	 */
	public void changePassword(ISession pSession) throws Exception;
	
	/**
	 * Gets the access controller for the life-cycle objects of a session.
	 * 
	 * @param pSession the session
	 * @return the access controller, or <code>null</code> if every life-cycle object is allowed
	 * @throws Exception if the access rules can not be read
	 */
	public IAccessController getAccessController(ISession pSession) throws Exception;
	
	/**
	 * Called when a master session ends.
	 * 
	 * @param pSession the session
	 */
	public void logout(ISession pSession);
	
	/**
	 * Releases the resources of this security manager, e.g. database connections.
	 */
	public void release();
	
}	// ISecurityManager
