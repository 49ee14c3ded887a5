package com.obnodor.apps.projx.event.type.app;

/**
 * General listener to listen to the event 
 * {@link ProjXListenerType#afterOpenWorkScreen AfterOpenWorkScreen}.
 */
public interface IAfterOpenWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreenEvent the corresponding work screen event context
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterOpenWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable;
}
