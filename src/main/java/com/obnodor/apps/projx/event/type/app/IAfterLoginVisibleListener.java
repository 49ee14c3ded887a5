package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterLoginVisibleListener</code> defines an event 
 * after the login became visible or not visible.
 */
public interface IAfterLoginVisibleListener 
{

	/**
	 * Called after the visibility of a login panel has changed.
	 * 
	 * @param pApplication the ProjX itself
	 * @param pLoginPanel the login panel
	 * @param pVisible the visible state of the login panel
	 * @throws Throwable if anything happend
	 */
	public void afterLoginVisible(ProjX pApplication, ILogin pLoginPanel, Boolean pVisible) throws Throwable;
}
