package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The listener that listens when an error has been closed.
 */
public interface IAfterCloseErrorListener 
{
	
	/**
	 * Called after the error has been closed.
	 * 
	 * @param pApplication the ProjX itself
	 * @throws Throwable if anything happend
	 */
	public void afterCloseError(ProjX pApplication) throws Throwable;
}
