package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.remote.AbstractConnection;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#beforeOpenConnection BeforeOpenConnection}.
 */
public interface IBeforeOpenConnectionListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pConnection the connection to be opened
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable;
}
