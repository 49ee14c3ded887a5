package com.obnodor.visionx.auth;

import java.util.Hashtable;

import com.obnodor.apps.auth.IAuthenticator;
import com.obnodor.visionx.EmbeddedApplication;

import jvx.rad.application.ILauncher;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link ApplicationAuthenticator} logs an application in that runs embedded in VisionX
 * (preview): it uses the user name of the embedding launcher (<code>Application.Login.username</code>)
 * and marks the connection as started by VisionX (<code>client.visionx.bypasslogin</code>), as the
 * preview does. Applications that are not embedded in VisionX get no credentials.
 */
public class ApplicationAuthenticator implements IAuthenticator
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher)
	{
		if (!(pLauncher instanceof EmbeddedApplication))
		{
			return null;
		}
		
		String sUser = pLauncher.getParameter("Application.Login.username");
		
		if (sUser == null)
		{
			return null;
		}
		
		Hashtable<String, Object> htCred = new Hashtable<String, Object>();
		htCred.put(USERNAME, sUser);
		htCred.put("client.visionx.bypasslogin", "true");
		
		return htCred;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection)
	{
		// nothing to remember: the next start uses the user of the embedding launcher again
	}
	
}	// ApplicationAuthenticator
