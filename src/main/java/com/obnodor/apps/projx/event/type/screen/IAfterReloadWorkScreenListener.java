package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterReload</code> of a {@link DataSourceWorkScreen}: the work screen has reloaded its data.
 */
public interface IAfterReloadWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterReload(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
