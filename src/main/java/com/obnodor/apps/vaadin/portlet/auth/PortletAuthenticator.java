/*
 * Builds the credentials a portlet client sends: "client.application" is taken from the launcher
 * parameter "Application.name" only when that parameter is set, and "client.portlet" is always
 * "true". Nothing is done once authentication succeeds.
 */
package com.obnodor.apps.vaadin.portlet.auth;

import com.obnodor.apps.auth.IAuthenticator;

import java.util.Hashtable;

import jvx.rad.application.ILauncher;
import jvx.rad.remote.AbstractConnection;

public class PortletAuthenticator implements IAuthenticator 
{

	@Override
	public Hashtable<String, Object> getCredentials(ILauncher pLauncher)
	{
		Hashtable<String, Object> htCred = new Hashtable<String, Object>();
		
		String sValue = pLauncher.getParameter("Application.name");
		
		if (sValue != null)
		{
			htCred.put("client.application", sValue);
		}
		
		htCred.put("client.portlet", Boolean.TRUE.toString());
		
		return htCred;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void setAuthenticated(ILauncher pLauncher, AbstractConnection pConnection) 
	{
	}

}
