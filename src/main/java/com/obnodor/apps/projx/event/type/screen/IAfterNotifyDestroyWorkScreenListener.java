package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterNotifyDestroy</code> of a {@link DataSourceWorkScreen}: the work screen was closed.
 */
public interface IAfterNotifyDestroyWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterNotifyDestroy(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
