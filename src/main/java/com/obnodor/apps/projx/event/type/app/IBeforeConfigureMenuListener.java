package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#beforeConfigureMenu beforeConfigureMenu}.
 */
public interface IBeforeConfigureMenuListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pMenu the configured ProjX menu
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable;
}
