package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Command to start up V4 feature set, adds message support. 
 * 
 * @see StartupV3Command
 */
public class StartupV4Command extends StartupV3Command
{

	/**
	 * Creates a new {@link StartupV4Command}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public StartupV4Command(AbstractCommandRouter pRouter, ApplicationRequest pRequest) 
	{
		super(pRouter, pRequest);
		
		ClientProperties props = getClientProperties();
		
		// Adds message support on top of all V3 flags, which the super constructor has already
		// set.
		props.setProperty("messageSupport", Boolean.TRUE);
	}
}
