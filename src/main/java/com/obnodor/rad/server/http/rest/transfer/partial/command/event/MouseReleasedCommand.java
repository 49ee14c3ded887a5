package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

/**
 * The {@link MouseReleasedCommand} is a command via {@link AbstractCommandRouter} to notify a {@link WebComponent}
 * a release.
 *
 */
public class MouseReleasedCommand extends AbstractMouseCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public MouseReleasedCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleEvent(WebComponent pComponent, ComponentRequest pRequest)
	{
		MouseRequest request = (MouseRequest)pRequest.cast(MouseRequest.class);
		pComponent.mouseReleased(getButton(request), request.getX(), request.getY(), request.getClickCount());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComponentRequired()
	{
		// A release may arrive after the component was removed, so a missing component is only
		// logged.
		return false;
	}	
}	// MouseReleasedCommand
