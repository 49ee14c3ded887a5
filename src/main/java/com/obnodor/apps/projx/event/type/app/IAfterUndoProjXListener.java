package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event {@link ProjXListenerType#afterUndo AfterUndo}.
 */
public interface IAfterUndoProjXListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterUndo(ProjX pApplication) throws Throwable;
}
