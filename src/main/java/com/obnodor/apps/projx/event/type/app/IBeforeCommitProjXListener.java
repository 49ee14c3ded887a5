package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * General listener to listen to the event {@link ProjXListenerType#beforeCommit BeforeCommit}.
 */
public interface IBeforeCommitProjXListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeCommit(ProjX pApplication) throws Throwable;
}
