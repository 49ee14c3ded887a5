package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Command to start up V3 feature set. 
 * 
 * @see StartupCommand
 */
public class StartupV3Command extends StartupCommand
{

	/**
	 * Creates a new {@link StartupV3Command}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public StartupV3Command(AbstractCommandRouter pRouter, ApplicationRequest pRequest) 
	{
		// The V3 flags are set after the base constructor, so they override legacyView and
		// genericScreenView whatever the request's technology or layout mode was.
		super(pRouter, pRequest);
		
		ClientProperties props = getClientProperties();
		
		props.setProperty("legacyView", Boolean.FALSE);
		props.setProperty("genericScreenView", Boolean.TRUE);
		// Enables the password change feature for V3 and every later command that extends it.
		props.setProperty("changePassword", Boolean.TRUE);
	}
}
