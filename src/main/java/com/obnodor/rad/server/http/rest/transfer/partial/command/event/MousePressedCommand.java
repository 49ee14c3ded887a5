package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

/**
 * The {@link MousePressedCommand} is a command via {@link AbstractCommandRouter} to notify a {@link WebComponent}
 * a press.
 *
 */
public class MousePressedCommand extends AbstractMouseCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public MousePressedCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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
		// Uses the same argument mapping as the clicked command, so both events carry matching
		// values.
		pComponent.mousePressed(getButton(request), request.getX(), request.getY(), request.getClickCount());
	}
}	// MousePressedCommand
