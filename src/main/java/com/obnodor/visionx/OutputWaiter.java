/*
 * Polls a process's standard and error output, logging both each time, until the lowercased text
 * of either stream matches the pattern through StringUtil.like or the delay runs out. It then
 * marks the shared WaitState done.
 */
package com.obnodor.visionx;

import com.obnodor.util.Execute;
import com.obnodor.util.type.StringUtil;

class OutputWaiter implements Runnable
{
	final int delay;
	final Execute process;
	final String pattern;
	final WaitState state;
	final DesktopLauncher launcher;

	OutputWaiter(DesktopLauncher launcher, int delay, Execute process, String pattern, WaitState state)
	{
		this.launcher = launcher;
		this.delay = delay;
		this.process = process;
		this.pattern = pattern;
		this.state = state;
	}

	@Override
	public void run()
	{
		boolean matched = false;

		// The millisecond delay becomes a count of 80 ms polls; for example, 2000 ms gives 25. A
		// delay under 40 ms rounds to 0, and nothing is polled.
		int iDelay = Math.round(delay / 80f);
		int iCounter = 0;
		String sOut;
		String sError;

		try
		{
			//polls the process output every 80 ms until the pattern matches or the delay is over
			while (!matched && iCounter < iDelay)
			{
				iCounter++;
				// The first poll runs immediately; only later polls wait first.
				if (iCounter > 1)
				{
					try
					{
						Thread.sleep(80);
					}
					catch (InterruptedException e)
					{
					}
				}

				sOut = process.getOutput();
				sError = process.getError();

				DesktopLauncher.log.info("OUT", sOut);// $NON-NLS-1$
				DesktopLauncher.log.info("ERR", sError);// $NON-NLS-1$

				matched = StringUtil.like(StringUtil.lowerCase(sOut), pattern) || StringUtil.like(StringUtil.lowerCase(sError), pattern);
			}
		}
		finally
		{
			// Set in finally, so the state is marked done even if reading the output throws.
			state.done.set(true);
		}
	}
}
