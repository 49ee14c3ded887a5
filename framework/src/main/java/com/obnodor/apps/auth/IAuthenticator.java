package com.obnodor.apps.auth;

import java.util.Hashtable;

import jvx.rad.application.ILauncher;
import jvx.rad.remote.AbstractConnection;

/**
 * An {@link IAuthenticator} provides credentials for the login of an application without the
 * login dialog. The launcher parameter <code>Application.authenticator</code> lists the
 * authenticator classes (comma separated). The credentials are the user name
 * ({@link #USERNAME}), the password ({@link #PASSWORD}) and connection properties (all other keys).
 */
public interface IAuthenticator
{
	/** the credential key of the user name. */
	public static final String USERNAME = "username";
	
	/** the credential key of the password. */
	public static final String PASSWORD = "password";
	
	/**
	 * Gets the credentials for the login.
	 * 
	 * @param pLauncher the launcher of the application
	 * @return the credentials, or <code>null</code> if the authenticator has none
	 */
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher);
	
	/**
	 * Tells the authenticator that the login with the connection succeeded.
	 * 
	 * @param pLauncher the launcher of the application
	 * @param pConnection the connection of the login
	 */
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection);
	
}	// IAuthenticator
