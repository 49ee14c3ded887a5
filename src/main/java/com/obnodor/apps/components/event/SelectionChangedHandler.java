/*
 * Runtime event handler for ISelectionChangedListener, built with the listener interface and an
 * empty extra class array.
 */
package com.obnodor.apps.components.event;

import jvx.rad.util.RuntimeEventHandler;

public class SelectionChangedHandler extends RuntimeEventHandler<ISelectionChangedListener>
{
	public SelectionChangedHandler()
	{
		super(ISelectionChangedListener.class, new Class[0]);
	}
}
