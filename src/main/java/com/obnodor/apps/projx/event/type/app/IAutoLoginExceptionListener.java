package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.remote.MasterConnection;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#autoLoginException AutoLoginException}.
 */
public interface IAutoLoginExceptionListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pMasterConnection the auto login master connection
	 * @param pException the exception from auto login
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void autoLoginException(ProjX pApplication, MasterConnection pMasterConnection, Throwable pException) throws Throwable;
}
