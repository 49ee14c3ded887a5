/*
 * Restarts the desktop program and checks that a new instance starts. The program is started on a
 * daemon thread through Preloader.main. The test polls DesktopLauncher.getInstance until a
 * launcher with a showing frame appears. It then has VisionX restart itself and polls again, this
 * time for a different launcher that holds a new VisionX. The test changes process-wide state:
 * system properties, look and feel, security manager, install directory and file watching. The
 * finally block puts each of these back so later tests in the same JVM see the state they had
 * before.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.util.FileWatchdog;
import com.obnodor.visionx.util.HeadlessUtil;

/**
 * Tests the restart of the desktop program: started through the {@link Preloader}, VisionX
 * finds the preloader in its launcher's objects, and {@link VisionX#doRestartVisionX()} closes the
 * running program and starts it again through the preloader.
 */
public class RestartTest
{
	/**
	 * Waits until the program's launcher is another one than the given one and its frame shows.
	 * 
	 * @param pOld the launcher of the first start, or <code>null</code>
	 * @return the new launcher
	 * @throws Exception if waiting is interrupted
	 */
	private static DesktopLauncher waitForStart(DesktopLauncher pOld) throws Exception
	{
		// Polls at most 600 times with 100 ms sleeps, about one minute in all. It then gives up
		// and returns null, which the caller's assertNotNull turns into a failure.
		for (int i = 0; i < 600; i++)
		{
			DesktopLauncher launcher = DesktopLauncher.getInstance();
			
			// The identity check against pOld skips the first start's launcher, which may still be
			// registered during the restart. A launcher with no application, or with a frame that
			// isn't showing yet, doesn't count as started.
			if (launcher != null && launcher != pOld && launcher.getApplication() != null 
				&& launcher.getApplication().getResource().isShowing())
			{
				return launcher;
			}
			
			Thread.sleep(100);
		}
		
		return null;
	}
	
	/**
	 * Starts the program through the preloader, restarts it from VisionX and checks that a new
	 * start shows its frame.
	 *
	 * @param pHome the configuration directory of the run
	 * @throws Exception if the test fails
	 */
	@Test
	public void testRestart(@TempDir File pHome) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// The copy is taken before the two properties below are set, so restoring it in the
		// finally block removes them again.
		Properties props = (Properties)System.getProperties().clone();
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;

		// no embedded database and server, the configuration outside the installation
		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("Configuration.basedir", pHome.getAbsolutePath());

		try
		{
			// the program's main thread, without a UI factory of its own
			Thread main = new Thread(() -> Preloader.main(new String[0]));
			// The thread is a daemon, so a program thread that never returns can't keep the JVM
			// alive after the tests.
			main.setDaemon(true);
			main.start();
			
			DesktopLauncher first = waitForStart(null);
			
			assertNotNull(first);
			
			// The launcher's application holds the VisionX instance, reached through a second
			// getApplication.
			VisionX visionX = (VisionX)first.getApplication().getApplication();
			
			assertTrue(visionX.canRestartVisionX());
			
			// The restart runs on the event dispatch thread. invokeAndWait returns once
			// doRestartVisionX returns, and the new frame may show only later, hence the polling
			// that follows.
			SwingUtilities.invokeAndWait(() -> visionX.doRestartVisionX());
			
			DesktopLauncher second = waitForStart(first);
			
			assertNotNull(second);
			// assertNotSame proves that the restart created a new VisionX instead of showing the
			// old one again.
			assertNotSame(visionX, second.getApplication().getApplication());
			assertTrue(((VisionX)second.getApplication().getApplication()).canRestartVisionX());
		}
		finally
		{
			// Closes whichever launcher is current, first or second, without ending the JVM, so
			// the test run goes on.
			DesktopLauncher launcher = DesktopLauncher.getInstance();
			
			if (launcher != null && launcher.getApplication() != null)
			{
				SwingUtilities.invokeAndWait(() -> launcher.closeNoExit());
			}

			// the launcher's installation is forgotten, and files are watched again as before its start
			HeadlessUtil.setInstallDirectory(null);
			FileWatchdog.setEnabled(true);
			
			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// Puts back the copy taken at the start, dropping visionx.run.clientOnly and
			// Configuration.basedir.
			System.setProperties(props);

			if (laf != null)
			{
				// The look and feel active before the test is set again by its class name.
				UIManager.setLookAndFeel(laf);
			}
		}
	}
}
