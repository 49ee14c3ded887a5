package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterCommitProjXListener</code> defines an event when a commit has been done.
 */
public interface IAfterCommitProjXListener 
{

	/**
	 * Called after a commit has happend.
	 * 
	 * @param pApplication the ProjX itself
	 * @throws Throwable if anything happend
	 */
	public void afterCommit(ProjX pApplication) throws Throwable;
	
}
