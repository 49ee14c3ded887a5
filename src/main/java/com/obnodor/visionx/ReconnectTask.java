package com.obnodor.visionx;

import com.obnodor.util.ThreadHandler;

/**
 * The Runnable that reconnects the push client.
 */
class ReconnectTask implements Runnable
{
	/** the push client */
	final PushClient client;

	/**
	 * Creates a new reconnect task.
	 * 
	 * @param pClient the push client
	 */
	ReconnectTask(PushClient pClient)
	{
		client = pClient;
	}

	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// Retries until the client is open or the push thread is stopped, pausing 3 seconds
			// after each failed attempt.
			while (!ThreadHandler.isStopped(Thread.currentThread()) && !client.isOpen())
			{
				if (!client.reconnectBlocking())
				{
					Thread.sleep(3000);
				}
			}
		}
		catch (InterruptedException e)
		{
			// do nothing
		}
		
		// The push thread is stopped in every case, including after a successful reconnect.
		ThreadHandler.stop(client.pushThread);
	}
}
