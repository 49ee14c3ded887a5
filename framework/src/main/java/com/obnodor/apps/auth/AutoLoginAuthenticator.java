/*
 * Logs in with a key remembered from an earlier login. getCredentials reads the key from the
 * launcher registry entry login.key and passes it on as the connection property client.login.key.
 * setAuthenticated stores the key that the connection carries after a successful login, ready for
 * the next start.
 */
package com.obnodor.apps.auth;

import java.util.Hashtable;

import jvx.rad.application.ILauncher;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link AutoLoginAuthenticator} logs in with the authentication key that the server created
 * at the last login ("remember me"). The key is kept in the registry of the launcher
 * (<code>login.key</code>) and sent as connection property <code>client.login.key</code>; the
 * server checks it.
 */
public class AutoLoginAuthenticator implements IAuthenticator
{
	/** the registry key of the authentication key. */
	private static final String REGISTRY_KEY = "login.key";
	
	/** the connection property of the authentication key. */
	private static final String PROPERTY_KEY = "client.login.key";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher)
	{
		String sKey = pLauncher.getRegistryKey(REGISTRY_KEY);
		
		// An absent or empty key gives null, so this authenticator adds no credentials.
		if (sKey == null || sKey.length() == 0)
		{
			return null;
		}
		
		Hashtable<String, Object> htCred = new Hashtable<String, Object>();
		htCred.put(PROPERTY_KEY, sKey);
		
		return htCred;
	}
	
	/**
	 * Stores the authentication key that the server sent for the next login.
	 * 
	 * @param pLauncher the launcher
	 * @param pConnection the connection of the login
	 */
	@Override
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection)
	{
		Object oKey = pConnection.getProperty(PROPERTY_KEY);
		
		// A connection that carries no key leaves the stored key unchanged.
		if (oKey != null)
		{
			pLauncher.setRegistryKey(REGISTRY_KEY, oKey.toString());
		}
	}
	
}	// AutoLoginAuthenticator
