package com.obnodor.apps.projx.event.type.app;

/**
 * General listener to listen to the event 
 * {@link ProjXListenerType#beforeDestroyWorkScreen BeforeDestroyWorkScreen}.
 */
public interface IBeforeDestroyWorkScreenListener
{

	/**
	 * The listener method.
	 * 
	 * @param pWorkScreenEvent the corresponding {@link WorkScreenEvent}
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeDestroyWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable;
}
