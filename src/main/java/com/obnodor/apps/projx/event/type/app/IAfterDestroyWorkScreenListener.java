package com.obnodor.apps.projx.event.type.app;

/**
 * The listener that listens when a work screen has been destroyed.
 */
public interface IAfterDestroyWorkScreenListener 
{
	
	/**
	 * Called after a work screen has been destroyed.
	 * 
	 * @param event the event (with the information about the work screen that has been destroyed).
	 * @throws Throwable if anything happened
	 */
	public void afterDestroyWorkScreen(WorkScreenEvent event) throws Throwable;
}
