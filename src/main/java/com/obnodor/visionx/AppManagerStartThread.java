/*
 * Runs AppManager.startup on its own thread and prints the stack trace of any Throwable it throws.
 */
package com.obnodor.visionx;

import com.obnodor.visionx.server.AppManager;

/**
 * Initializes and starts the Application Manager.
 */
class AppManagerStartThread extends Thread
{
	final Application application;

	AppManagerStartThread(Application aApplication)
	{
		application = aApplication;
	}

	@Override
	public void run()
	{
		try
		{
			AppManager.startup();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
