package com.obnodor.visionx;

/**
 * The {@link BridgedExceptionTask} sets the bridged exception handling of the current application.
 */
class BridgedExceptionTask implements Runnable
{
	/**
	 * The bridged exception handling. 
	 */
	final boolean bridgedExceptionHandling;
	
	/**
	 * The parent application.
	 */
	final VisionX app;
	
	/**
	 * Create new {@link BridgedExceptionTask}.
	 * 
	 * @param app the VisionX instance
	 * @param pBridgedExceptionHandling the bridged exception handling state
	 */
	BridgedExceptionTask(VisionX app, boolean pBridgedExceptionHandling)
	{
		this.app = app;
		// The flag is captured at construction so the task applies the value requested then, even
		// if it runs later on another thread.
		bridgedExceptionHandling = pBridgedExceptionHandling;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// Runs against whichever application is current at execution time, not the one current at
		// construction.
		app.currentApplication.setBridgedExceptionHandling(bridgedExceptionHandling);
	}
}
