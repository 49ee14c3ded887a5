package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.remote.CommunicationException;

/**
 * The interface <code>IAfterCommunicationExceptionListener</code> defines an event when a
 * communication exception has occurred.
 */
public interface IAfterCommunicationExceptionListener 
{
	/**
	 * Called after a communication exception has occurred.
	 * 
	 * @param pApplication the ProjX itself
	 * @param pException the exception which occured
	 * @throws Throwable if anything happend
	 */
	public void afterCommunicationException(ProjX pApplication, CommunicationException pException) throws Throwable;

}
