/*
 * Applies a value from the request to the component with the request's component id. Text fields
 * get the value as their text. Toggle components get a selection parsed from a string or taken
 * from a Boolean. An unknown id, another component type or an unusable toggle value throws
 * IllegalArgumentException.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command.comp;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.comp.SetValueRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.rad.ui.web.impl.component.AbstractWebActionComponent;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.component.IToggleActionComponent;

/**
 * The {@link SetValueCommand} command will be used to set a value to a input component like a text field, 
 * password field or toggle button.
 */
public class SetValueCommand extends AbstractScreenCommand
{
	
	/**
	 * Creates a new {@link SetValueCommand}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public SetValueCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() 
	{
		SetValueRequest svRequest = getRequest().cast(SetValueRequest.class);
		
		MobileLauncher mcLauncher = getLauncher();

		IComponent icComponent = Util.getComponentById(mcLauncher, 
				                                       svRequest.getComponentId(), 
				                                       true);

		if (icComponent == null) 
		{
			throw new IllegalArgumentException("Component with id '"+svRequest.getComponentId()+"' was not found!");
		}
		
		Object oValue = svRequest.getValue();

		// For text fields the value is cast to String, so a non-string value fails with
		// ClassCastException.
		if (icComponent instanceof ITextField)
		{
			((ITextField)icComponent).setText((String)oValue);
		}
		else if (icComponent instanceof IToggleActionComponent)
		{
			// Boolean.parseBoolean gives true only for "true" ignoring case: "TRUE" selects, while
			// "yes" or "1" deselect.
			if (oValue instanceof String) 
			{
				((IToggleActionComponent)icComponent).setSelected(Boolean.parseBoolean((String)oValue));
			} 
			else if (oValue instanceof Boolean) 
			{
				((IToggleActionComponent)icComponent).setSelected((Boolean) oValue);
			} 
			else 
			{
				// Null and any value that is neither String nor Boolean end here.
				throw new IllegalArgumentException("Can't toggle selection of " 
				                                   + icComponent.getClass().getName()+" with value "+oValue);
			}
			
			// Once the selection is set, a web action component also gets clickIgnoreState, for
			// both selecting and deselecting.
			if (icComponent instanceof AbstractWebActionComponent)
			{
				((AbstractWebActionComponent)icComponent).clickIgnoreState();
			}
		}
		else 
		{
			// Components that are neither text fields nor toggle components are rejected.
			throw new IllegalArgumentException("Unsupported component"+icComponent.getClass().getName());
		}
	}
	
}	// SetValueCommand
