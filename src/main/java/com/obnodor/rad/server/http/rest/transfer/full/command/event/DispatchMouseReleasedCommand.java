/*
 * Forwards a client mouse-release event to the matching server component. The request is cast to
 * MouseRequest, the component is looked up by id, and WebComponent.mouseReleased receives the
 * button mask from DispatchMouseClickedCommand.getButton, the x and y coordinates and the click
 * count. A missing component or one that is not a WebComponent throws an IllegalArgumentException.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IComponent;

/**
 * The <code>DispatchMouseReleasedCommand</code> notifies a component that a mouse button was released. The client renders the whole UI (full transfer), so the
 * command only dispatches the event and the changes of the UI are sent afterwards.
 */
public class DispatchMouseReleasedCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>DispatchMouseReleasedCommand</code>.
	 * 
	 * @param pRouter the responsible router
	 * @param pRequest the request
	 */
	public DispatchMouseReleasedCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		MouseRequest request = getRequest().cast(MouseRequest.class);
		
		IComponent comp = Util.getComponentById(getLauncher(), request.getComponentId(), true);
		
		// An unknown component id is an error here, just as it is for the pressed and clicked
		// commands.
		if (comp == null)
		{
			throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
		}
		
		// Only WebComponent can take the release event, so any other implementation is rejected.
		if (!(comp instanceof WebComponent))
		{
			throw new IllegalArgumentException("Unsupported component " + comp.getClass().getName());
		}
		
		((WebComponent)comp).mouseReleased(DispatchMouseClickedCommand.getButton(request), request.getX(), request.getY(), request.getClickCount());
	}
	
}	// DispatchMouseReleasedCommand
