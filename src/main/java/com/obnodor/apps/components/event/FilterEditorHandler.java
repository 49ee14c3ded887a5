/*
 * Model event handler for IFilterEditorListener, passing that listener interface to its base
 * class.
 */
package com.obnodor.apps.components.event;

import jvx.rad.model.event.ModelEventHandler;

public class FilterEditorHandler extends ModelEventHandler<IFilterEditorListener>
{
	public FilterEditorHandler()
	{
		super(IFilterEditorListener.class);
	}
}
