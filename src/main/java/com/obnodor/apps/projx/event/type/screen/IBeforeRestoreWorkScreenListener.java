package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>beforeRestore</code> of a {@link DataSourceWorkScreen}: the work screen is about to restore its data.
 */
public interface IBeforeRestoreWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeRestore(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
