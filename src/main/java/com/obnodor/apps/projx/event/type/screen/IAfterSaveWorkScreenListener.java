package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterSave</code> of a {@link DataSourceWorkScreen}: the work screen has saved its data.
 */
public interface IAfterSaveWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterSave(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
