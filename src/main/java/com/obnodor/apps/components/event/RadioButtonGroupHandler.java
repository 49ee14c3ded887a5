/*
 * Model event handler for IRadioButtonGroupListener, passing that listener interface to its base
 * class.
 */
package com.obnodor.apps.components.event;

import jvx.rad.model.event.ModelEventHandler;

public class RadioButtonGroupHandler extends ModelEventHandler<IRadioButtonGroupListener>
{
	public RadioButtonGroupHandler()
	{
		super(IRadioButtonGroupListener.class);
	}
}
