/*
 * Event handler for IValidationListener, built with that interface and an empty class array.
 */
package com.obnodor.apps.components.event;

import jvx.rad.util.EventHandler;

public class ValidationHandler extends EventHandler<IValidationListener>
{
	public ValidationHandler()
	{
		super(IValidationListener.class, new Class[0]);
	}
}
