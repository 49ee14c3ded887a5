/*
 * Builds login credentials from two launcher parameters, the user name and the password, and
 * clears the password parameter once a login succeeds.
 */
package com.obnodor.apps.auth;

import java.util.Hashtable;

import jvx.rad.application.ILauncher;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link UserPwdAuthenticator} logs in with the user name and password of the launcher
 * parameters <code>Application.Login.username</code> and <code>Application.Login.password</code>.
 */
public class UserPwdAuthenticator implements IAuthenticator
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher)
	{
		String sUser = pLauncher.getParameter("Application.Login.username");
		
		// Without a user name there are no credentials, even when a password parameter is set.
		if (sUser == null)
		{
			return null;
		}
		
		Hashtable<String, Object> htCred = new Hashtable<String, Object>();
		htCred.put(USERNAME, sUser);
		
		String sPassword = pLauncher.getParameter("Application.Login.password");
		
		// A missing password leaves its key out, so the credentials carry only the user name.
		if (sPassword != null)
		{
			htCred.put(PASSWORD, sPassword);
		}
		
		return htCred;
	}
	
	/**
	 * Removes the password from the launcher parameters, so it is used for one login only.
	 * 
	 * @param pLauncher the launcher
	 * @param pConnection the connection of the login
	 */
	@Override
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection)
	{
		// After this, later calls of getCredentials return the user name alone.
		pLauncher.setParameter("Application.Login.password", null);
	}
	
}	// UserPwdAuthenticator
