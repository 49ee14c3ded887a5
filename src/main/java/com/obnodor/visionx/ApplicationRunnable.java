package com.obnodor.visionx;

import jvx.rad.util.IRunnable;

/**
 * An {@link IRunnable} that restarts the embedded application.
 * 
 * @see IRunnable
 */
class ApplicationRunnable implements IRunnable
{

	/**
	 * The embedded application this runnable handles.
	 */
	final EmbeddedApplication application;

	/**
	 * Creates a new instance of {@link ApplicationRunnable}.
	 * 
	 * @param application_p the embedded application this runnable handles
	 */
	ApplicationRunnable(EmbeddedApplication application_p)
	{
		application = application_p;
	}

	/**
	 * Restarts the embedded application.
	 */
	public void run() throws Throwable
	{
		// Any failure propagates to the caller of run, which declares Throwable.
		application.restartApplication();
	}
	
}
