package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.application.Error;

/**
 * General listener to listen to the event
 * {@link ProjXListenerType#beforeOpenError BeforeOpenError}.
 */
public interface IBeforeOpenErrorListener
{

	/**
	 * The listener method.
	 * 
	 * @param pApplication the ProjX application instance
	 * @param pError the error dialog to be opened
	 * 
	 * @throws Throwable if an error occurred
	 */
	public void beforeOpenError(ProjX pApplication, Error pError) throws Throwable;
}
