package com.obnodor.visionx;

import com.obnodor.util.ThreadHandler;
import com.obnodor.util.io.NonClosingInputStream;
import com.obnodor.util.log.LoggerFactory;

/**
 * Reads commands from stdin until the webapp thread is stopped.
 * 
 * @see Runnable
 */
class TomcatStdinReader implements Runnable
{
	
	/**
	 * The {@link TomcatStarter}.
	 */
	final TomcatStarter starter;
	
	/**
	 * Creates a new instance of <code>TomcatStdinReader</code>.
	 * 
	 * @param starter the {@link TomcatStarter}.
	 */
	TomcatStdinReader(TomcatStarter starter)
	{
		this.starter = starter;
	}
	
	/**
	 * Reads commands from stdin until the webapp thread is stopped.
	 */
	public void run()
	{
		// The loop runs until the webapp thread stops, and a failed command does not end it.
		while (!ThreadHandler.isStopped(starter.webappThread))
		{
			try
			{
				// Wrapping System.in keeps handleCommand from closing stdin, which the next pass
				// of the loop still needs.
				starter.handleCommand(new NonClosingInputStream(System.in));
			}
			catch (Exception e)
			{
				// The error is both logged and printed, and then reading continues.
				LoggerFactory.getInstance(TomcatStarter.class).error(e);
				e.printStackTrace();
			}
		}
	}

}
