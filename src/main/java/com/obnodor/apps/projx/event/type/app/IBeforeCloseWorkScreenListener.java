package com.obnodor.apps.projx.event.type.app;

/**
 * General listener to listen to the event {@link ProjXListenerType#beforeCloseWorkScreen BeforeCloseWorkScreen}.
 */
public interface IBeforeCloseWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreenEvent the corresponding {@link WorkScreenEvent}
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeCloseWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable;
}
