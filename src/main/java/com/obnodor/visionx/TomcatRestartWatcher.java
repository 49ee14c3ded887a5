package com.obnodor.visionx;

import com.obnodor.util.ThreadHandler;

import java.io.File;

/**
 * Watches the work file and stops the Tomcat server if it isn't updated anymore.
 * 
 * @see Runnable
 */
class TomcatRestartWatcher implements Runnable
{
	
	/**
	 * The {@link TomcatStarter}.
	 */
	final TomcatStarter starter;
	
	/**
	 * Initializes a new <code>TomcatRestartWatcher</code>.
	 * 
	 * @param starter the {@link TomcatStarter}.
	 */
	TomcatRestartWatcher(TomcatStarter starter)
	{
		this.starter = starter;
	}
	
	/**
	 * Watches the work file and stops the Tomcat server if it is missing or outdated.
	 */
	public void run()
	{
		try
		{
			File fWork = new File(starter.workPath);
			
			// The thread check ends this loop once monitorThread has been replaced by a newer
			// watcher.
			while (Thread.currentThread() == starter.monitorThread && !ThreadHandler.isStopped(starter.monitorThread))
			{
				// Checks every 50 seconds against a 90 second limit, so one missed touch is
				// allowed before a stop.
				Thread.sleep(50000);
				
				// stop if the work file is missing or wasn't touched for 90 seconds
				if (!fWork.exists() || fWork.lastModified() + 90000 < System.currentTimeMillis())
				{
					try
					{
						// A failed stop is ignored, and the check runs again on the next pass.
						starter.stopServer();
					}
					catch (Exception e)
					{
						//ignore
					}
				}
			} 
		}
		catch (InterruptedException ie)
		{
			// Being interrupted while sleeping ends the watcher quietly.
			return;
		}
	}

}
