package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import javax.rad.remote.AbstractConnection;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#afterOpenConnection AfterOpenConnection}.
 */
public interface IAfterOpenConnectionListener
{

	/**
	 * the listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pConnection the created connection
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void afterOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable;
}
