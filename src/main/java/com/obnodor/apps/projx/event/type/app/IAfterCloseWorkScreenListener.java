package com.obnodor.apps.projx.event.type.app;

/**
 * The listener that listens when a work screen has been closed.
 */
public interface IAfterCloseWorkScreenListener 
{
	
	/**
	 * Called after a work screen has been closed.
	 * 
	 * @param event the event (with the information about the work screen that has been closed).
	 * @throws Throwable if anything happened
	 */
	public void afterCloseWorkScreen(WorkScreenEvent event) throws Throwable;
}
