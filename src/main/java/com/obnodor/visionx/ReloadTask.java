package com.obnodor.visionx;

/**
 * Runs the reload call.
 */
class ReloadTask implements Runnable
{
	/** the push client */
	final PushClient client;

	/**
	 * Creates a new task.
	 * 
	 * @param pClient the push client
	 */
	ReloadTask(PushClient pClient)
	{
		client = pClient;
	}

	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// Any failure of the reload is reported through the VisionX error handler instead of
			// ending the thread silently.
			client.visionX.doReload();
		}
		catch (Throwable e1)
		{
			client.visionX.error(e1);
		}
	}
}
