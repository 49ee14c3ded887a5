/*
 * Event handler for IValidationResultListener, built with that interface and an empty class array.
 */
package com.obnodor.apps.components.event;

import jvx.rad.util.EventHandler;

public class ValidationResultHandler extends EventHandler<IValidationResultListener>
{
	public ValidationResultHandler()
	{
		super(IValidationResultListener.class, new Class[0]);
	}
}
