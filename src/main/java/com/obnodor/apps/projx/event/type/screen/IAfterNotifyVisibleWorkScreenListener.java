package com.obnodor.apps.projx.event.type.screen;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * Listener to listen to the event <code>afterNotifyVisible</code> of a {@link DataSourceWorkScreen}: the work screen became visible.
 */
public interface IAfterNotifyVisibleWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreen the work screen that sends the event
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterNotifyVisible(DataSourceWorkScreen pWorkScreen) throws Throwable;
}
