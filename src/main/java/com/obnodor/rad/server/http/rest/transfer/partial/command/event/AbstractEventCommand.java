package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IComponent;

/**
 * The abstract base class for {@link AbstractCommandRouter} event commands.
 *
 */
public abstract class AbstractEventCommand extends AbstractScreenCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public AbstractEventCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * Handles the event.
	 * 
	 * @param pComponent The {@link WebComponent} that called the function.
	 * @param pRequest The event parameters.
	 */
	public abstract void handleEvent(WebComponent pComponent, ComponentRequest pRequest);
	
	/**
	 * Is the component referenced by the {@link ComponentRequest} mandatory for this command?
	 * If this method returns <code>false</code>, a missing component will not cause an error.
	 * 
	 * @return <code>true</code> if the component is mandatory.
	 */
	public abstract boolean isComponentRequired();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
		MobileLauncher launcher = getLauncher();
		
		ComponentRequest request = (ComponentRequest)getRequest().cast(ComponentRequest.class);
		
		IComponent comp = Util.getComponentById(launcher, request.getComponentId(), true);
		
		if (comp == null)
		{
			// Subclasses decide whether a vanished component is an error or only logged, so late
			// events such as focus gained or mouse released can arrive after the component is gone
			// without failing the request.
			if (isComponentRequired())
			{
				throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
			}
			else
			{
				debug("Event '", getClass(), "' received but component was not found!");
				return;
			}
		}
		
		// Only WebComponent instances can receive the event callbacks; any other component type is
		// rejected rather than ignored.
		if (comp instanceof WebComponent)
		{
			handleEvent((WebComponent)comp, request);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported component" + comp.getClass().getName());
		}
	}
}	// AbstractEventCommand
