package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>beforeReload</code> of a {@link DataSourceWorkScreen}: the work screen is about to reload its data.
 */
public interface IBeforeReloadWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeReload(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
