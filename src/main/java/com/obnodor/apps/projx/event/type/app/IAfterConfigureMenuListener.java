package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterConfigureMenuListener</code> defines an event that an menu 
 * is now configured.
 */
public interface IAfterConfigureMenuListener 
{
	/**
	 * Called after the menu is configured.
	 * 
	 * @param pApplication the ProjX itself
	 * @param pMenu the Menu which was configured
	 * @throws Throwable if anything happend
	 */
	public void afterConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable;
}
