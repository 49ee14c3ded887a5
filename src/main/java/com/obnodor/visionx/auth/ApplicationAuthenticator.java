/*
 * Builds login credentials for applications started inside VisionX, picking an application login
 * or a bypass login from one launcher parameter. getCredentials holds all the logic.
 * setAuthenticated keeps no state, so every start builds the credentials anew.
 */
package com.obnodor.visionx.auth;

import java.util.Hashtable;

import com.obnodor.apps.auth.IAuthenticator;
import com.obnodor.visionx.EmbeddedApplication;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link ApplicationAuthenticator} logs an application in that runs embedded in VisionX, as
 * <code>EmbeddedApplication</code> reopens it: without an auto login user of the application
 * (<code>Application.Login.username</code>) the VisionX user logs in through the application login
 * (<code>client.visionx.applogin</code>), without a credential check; with one, that user logs in
 * with the bypass login (<code>client.visionx.bypasslogin</code> and the fixed client password).
 * Applications that are not embedded in VisionX get no credentials.
 */
public class ApplicationAuthenticator implements IAuthenticator
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher)
	{
		// the launcher of an embedded application wraps the EmbeddedApplication
		if (!(pLauncher instanceof EmbeddedApplication) 
			&& !(pLauncher instanceof UILauncher && ((UILauncher)pLauncher).getUIResource() instanceof EmbeddedApplication))
		{
			// A launcher that neither is an EmbeddedApplication nor wraps one as its UI resource
			// gets null, meaning no credentials at all.
			return null;
		}
		
		String sUser = pLauncher.getParameter("Application.Login.username");
		
		Hashtable<String, Object> htCred = new Hashtable<String, Object>();
		
		// Example: with no Application.Login.username parameter the table holds only the applogin
		// flag. With the parameter set to admin it holds that user name, the fixed client password
		// and the bypass flag. The two cases never mix.
		if (sUser == null)
		{
			htCred.put("client.visionx.applogin", "true");
		}
		else
		{
			htCred.put(USERNAME, sUser);
			htCred.put(PASSWORD, "VisionX");
			htCred.put("client.visionx.bypasslogin", "true");
		}
		
		return htCred;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection)
	{
		// nothing to remember: the next start logs in through VisionX again
	}
	
}	// ApplicationAuthenticator
