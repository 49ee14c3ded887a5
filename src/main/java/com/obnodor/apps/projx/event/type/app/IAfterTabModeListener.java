package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event {@link ProjXListenerType#afterTabMode AfterTabMode}.
 */
public interface IAfterTabModeListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pEnabled <code>true</code> if the tab mode is enabled,
	 *                 <code>false</code> otherwise
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterTabMode(ProjX pApplication, boolean pEnabled) throws Throwable;
}
