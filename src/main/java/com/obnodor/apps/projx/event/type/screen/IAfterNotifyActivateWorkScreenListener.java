package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterNotifyActivate</code> of a {@link DataSourceWorkScreen}: the work screen was activated.
 */
public interface IAfterNotifyActivateWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterNotifyActivate(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
