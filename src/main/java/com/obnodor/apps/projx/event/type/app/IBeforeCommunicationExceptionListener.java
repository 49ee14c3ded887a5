package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.remote.CommunicationException;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#beforeCommunicationException BeforeCommunicationException}.
 */
public interface IBeforeCommunicationExceptionListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pException the occurred exception
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeCommunicationException(ProjX pApplication, CommunicationException pException) throws Throwable;
}
