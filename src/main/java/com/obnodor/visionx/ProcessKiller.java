/*
 * Waits the given delay in milliseconds, then destroys the process and, if a WaitState was given,
 * marks it done. If the wait is interrupted, the finally block still destroys the process before
 * returning.
 */
package com.obnodor.visionx;

import com.obnodor.util.Execute;

class ProcessKiller implements Runnable
{
	final int delay;
	final Execute process;
	final WaitState state;
	final DesktopLauncher launcher;

	ProcessKiller(DesktopLauncher launcher, int delay, Execute process, WaitState state)
	{
		this.launcher = launcher;
		this.delay = delay;
		this.process = process;
		this.state = state;
	}

	@Override
	public void run()
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
			return;
		}
		finally
		{
			try
			{
				process.destroy();
			}
			catch (Throwable needsAdmins)
			{
			}
			if (state != null)
			{
				state.done.set(true);
			}
		}
	}
}
