package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>beforeSave</code> of a {@link DataSourceWorkScreen}: the work screen is about to save its data.
 */
public interface IBeforeSaveWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeSave(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
