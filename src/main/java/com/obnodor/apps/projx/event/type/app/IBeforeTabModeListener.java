package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeTabModeListener</code> is called before the tab mode is enabled or disabled.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeTabModeListener
{
	/**
	 * Invoked before the tab mode of {@link ProjX} is updated.
	 * 
	 * @param pApplication the ProjX instance whose tab mode changes
	 * @param pTabMode if tab mode is enabled or not
	 * @throws Throwable if tab mode should be canceled
	 */
	public void beforeTabMode(ProjX pApplication, boolean pTabMode) throws Throwable;
}
