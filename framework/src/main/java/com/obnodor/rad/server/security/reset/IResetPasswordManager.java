package com.obnodor.rad.server.security.reset;

import jvx.rad.server.ISession;

/**
 * A security manager that is an <code>IResetPasswordManager</code> resets forgotten passwords.
 */
public interface IResetPasswordManager
{
	/**
	 * Resets the password of the user of a session.
	 * 
	 * @param pSession the session with the user name
	 * @throws Exception if the password can not be reset
	 */
	public void resetPassword(ISession pSession) throws Exception;
	
}	// IResetPasswordManager
