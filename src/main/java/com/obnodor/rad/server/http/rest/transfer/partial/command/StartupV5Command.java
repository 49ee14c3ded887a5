package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Command to start up V5 feature set, adds content support. 
 * 
 * @see StartupV4Command
 */
public class StartupV5Command extends StartupV4Command
{

	/**
	 * Creates a new {@link StartupV5Command}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public StartupV5Command(AbstractCommandRouter pRouter, ApplicationRequest pRequest) 
	{
		super(pRouter, pRequest);
		
		ClientProperties props = getClientProperties();
		
		// Adds content support on top of the V4 and V3 flags set by the super constructors.
		props.setProperty("contentSupport", Boolean.TRUE);
	}
}
