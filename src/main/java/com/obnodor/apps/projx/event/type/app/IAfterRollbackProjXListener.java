package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#afterRollback AfterRollback}.
 */
public interface IAfterRollbackProjXListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterRollback(ProjX pApplication) throws Throwable;
}
