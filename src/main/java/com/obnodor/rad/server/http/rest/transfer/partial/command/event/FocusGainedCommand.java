package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

/**
 * The {@link FocusGainedCommand} is a command via {@link AbstractCommandRouter} to notify a {@link WebComponent}
 * that it has been focused.
 *
 */
public class FocusGainedCommand extends AbstractEventCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public FocusGainedCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleEvent(WebComponent pComponent, ComponentRequest pRequest)
	{
		pComponent.focusGained();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComponentRequired()
	{
		// Focus gained tolerates a missing component, so the event is only logged when the
		// component cannot be found.
		return false;
	}
}	// FocusGainedCommand
