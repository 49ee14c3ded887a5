package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event {@link ProjXListenerType#afterSave AfterSave}.
 */
public interface IAfterSaveProjXListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterSave(ProjX pApplication) throws Throwable;
}
