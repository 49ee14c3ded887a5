package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterDestroyProjXListener</code> defines ProjX event 
 * after the ProjX is destroyed.
 */
public interface IAfterDestroyProjXListener 
{

	/**
	 * Called after the ProjX application has been destroyed.
	 * 
	 * @param pApplication the ProjX itself
	 * @throws Throwable if anything happend
	 */
	public void afterDestroy(ProjX pApplication) throws Throwable;
}
