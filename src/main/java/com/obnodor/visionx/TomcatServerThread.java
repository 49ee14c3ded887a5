package com.obnodor.visionx;

/**
 * Thread to stop the Tomcat server.
 * 
 * @see Thread
 */
class TomcatServerThread extends Thread
{
	
	/**
	 * The {@link TomcatStarter}.
	 */
	final TomcatStarter starter;
	
	/**
	 * Initializes a new <code>TomcatServerThread</code>.
	 * 
	 * @param starter the {@link TomcatStarter}.
	 */
	TomcatServerThread(TomcatStarter starter)
	{
		this.starter = starter;
	}
	
	/**
	 * Stops the Tomcat server.
	 */
	public void run()
	{
		try
		{
			// All throwables are ignored so that a failed stop does not end this thread with an
			// error.
			starter.stopServer();
		}
		catch (Throwable th)
		{
			//ignore
		}
	}

}
