/*
 * Thread whose only work is calling the launcher's shutdown method.
 */
package com.obnodor.visionx;

class LauncherRunThread extends Thread
{
	final DesktopLauncher launcher;

	LauncherRunThread(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public void run()
	{
		launcher.shutdown();
	}
}
