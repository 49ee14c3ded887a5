/*
 * Forwards a client focus-lost event to the matching server component. The request is cast to
 * ComponentRequest, the component is looked up by id, and the event goes to
 * WebComponent.focusLost. An id without a component is only logged at debug level, while a
 * component of another type causes an IllegalArgumentException.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IComponent;

/**
 * The <code>DispatchFocusLostCommand</code> notifies a component that it lost the focus. The client renders the whole UI (full transfer), so the
 * command only dispatches the event and the changes of the UI are sent afterwards.
 */
public class DispatchFocusLostCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>DispatchFocusLostCommand</code>.
	 * 
	 * @param pRouter the responsible router
	 * @param pRequest the request
	 */
	public DispatchFocusLostCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		ComponentRequest request = getRequest().cast(ComponentRequest.class);
		
		IComponent comp = Util.getComponentById(getLauncher(), request.getComponentId(), true);
		
		if (comp == null)
		{
			// focus events of removed components are no error
			debug("Event '", getClass(), "' received but component was not found!");
			
			return;
		}
		
		// Only WebComponent has a focusLost method, so any other component type ends the command
		// with an exception.
		if (!(comp instanceof WebComponent))
		{
			throw new IllegalArgumentException("Unsupported component " + comp.getClass().getName());
		}
		
		((WebComponent)comp).focusLost();
	}
	
}	// DispatchFocusLostCommand
