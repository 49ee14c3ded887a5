package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterRestore</code> of a {@link DataSourceWorkScreen}: the work screen has restored its data.
 */
public interface IAfterRestoreWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterRestore(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
