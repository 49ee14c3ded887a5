package com.obnodor.apps.projx.event.type.app;

/**
 * General listener to listen to the event 
 * {@link ProjXListenerType#beforeOpenWorkScreen BeforeOpenWorkScreen}.
 */
public interface IBeforeOpenWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreenEvent the corresponding work screen event context
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeOpenWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable;
}
