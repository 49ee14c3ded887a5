package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IPreOpenedWorkScreenListener</code> is called after an {@link IWorkScreen} was
 * successfully opened but no controller method was called.
 * 
 * @see ProjX.PreOpenedWorkScreen
 */
public interface IPreOpenedWorkScreenListener
{
	/**
	 * A {@link IWorkScreen} was opened successfully but no controller method was called.
	 * 
	 * @param pEvent the event
	 * @throws Throwable if something bad happened
	 */
	public void preOpenedScreen(ProjX.PreOpenedWorkScreen pEvent) throws Throwable;
}
