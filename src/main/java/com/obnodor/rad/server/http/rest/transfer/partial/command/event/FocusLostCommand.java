package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

/**
 * The {@link FocusLostCommand} is a command via {@link AbstractCommandRouter} to notify a {@link WebComponent}
 * that focus lost.
 *
 */
public class FocusLostCommand extends AbstractEventCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public FocusLostCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleEvent(WebComponent pComponent, ComponentRequest pRequest)
	{
		pComponent.focusLost();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComponentRequired()
	{
		// Losing focus on an unknown component (e.g. already removed) is ignored.
		return false;
	}
}	// FocusLostCommand
