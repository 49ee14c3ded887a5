package com.obnodor.visionx;

import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.FileUtil;

class KeepAliveSaver implements Runnable
{
	final DesktopLauncher launcher;

	KeepAliveSaver(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public void run()
	{
		try
		{
			final byte[] bytes = new byte[]
			{ 0, 1 };
			//rewrites the alive file every 30 seconds as long as this is the launcher's alive thread
			while (Thread.currentThread() == launcher.aliveThread && !ThreadHandler.isStopped(launcher.aliveThread))
			{
				Thread.sleep(30000);
				try
				{
					// Save failures are ignored so one failed write does not stop the loop.
					FileUtil.save(launcher.aliveFile, bytes);
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (InterruptedException ex)
		{
		}
	}
}
