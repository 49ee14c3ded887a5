package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ScreenRequest;

/**
 * This {@link SetScreenParameterCommand} is responsible to set and update all the parameters the
 * client sends each time to the server.
 */
public class SetScreenParameterCommand extends AbstractScreenCommand
{
	
	/**
	 * Creates a new instance of this class with the given CommandRouter and
	 * {@link ApplicationRequest}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}.
	 * @param pRequest the {@link ApplicationRequest}.
	 */
	public SetScreenParameterCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
	    // The parameters in the request are applied to the screen named in the request through
	    // setParameter.
	    setParameter((ScreenRequest)getRequest().cast(ScreenRequest.class));
	}
	
}
