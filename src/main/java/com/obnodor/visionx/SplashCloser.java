/*
 * Hides and then disposes the launcher's splash screen when run.
 */
package com.obnodor.visionx;

class SplashCloser implements Runnable
{
	final DesktopLauncher launcher;

	SplashCloser(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public void run()
	{
		launcher.splashScreen.setVisible(false);
		launcher.splashScreen.dispose();
	}
}
