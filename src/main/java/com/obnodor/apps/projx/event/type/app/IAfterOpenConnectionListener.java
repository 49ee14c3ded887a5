package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.remote.AbstractConnection;

/**
 * The interface <code>IAfterOpenConnectionListener</code> defines an event
 * when a connection was opened.
 */
public interface IAfterOpenConnectionListener 
{
	/**
	 * Called after a connection was opened.
	 * 
	 * @param pApplication the ProjX itself
	 * @param pConnection the connection which is opened
	 * @throws Throwable if anything happend
	 */
	public void afterOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable;
}
