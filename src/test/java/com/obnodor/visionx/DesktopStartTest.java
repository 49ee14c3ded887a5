package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the start of the desktop program (job A1): {@link DesktopLauncher#main(String[])} with
 * <code>visionx.run.clientOnly</code> (no embedded database, no server JVM) starts VisionX in its frame and
 * shows its login, not connected.
 */
public class DesktopStartTest
{
	/**
	 * Starts the program from its entry point and checks that the login is shown.
	 *
	 * @param pHome the configuration directory of the run
	 * @throws Exception if the test fails
	 */
	@Test
	public void testStartShowsLogin(@TempDir File pHome) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		Properties props = (Properties)System.getProperties().clone();
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;

		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("Configuration.basedir", pHome.getAbsolutePath());

		try
		{
			DesktopLauncher.main(new String[0]);

			DesktopLauncher launcher = DesktopLauncher.getInstance();
			assertNotNull(launcher);

			// lets the UI work queued by the start run
			SwingUtilities.invokeAndWait(() -> { });

			JFrame frame = (JFrame)launcher.application.getResource();
			VisionX visionX = (VisionX)launcher.application.getApplication();
			TabLogin login = (TabLogin)visionX.getLogin();

			assertTrue(frame.isShowing());
			assertFalse(visionX.isConnected());
			assertTrue(login.isVisible());
			assertTrue(SwingUtilities.isDescendingFrom((Component)login.getResource(), frame));
		}
		finally
		{
			if (DesktopLauncher.getInstance() != null)
			{
				// the program's own close for a restart: disposes everything, keeps the JVM
				SwingUtilities.invokeAndWait(() -> DesktopLauncher.getInstance().closeNoExit());
			}

			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			System.setProperties(props);

			if (laf != null)
			{
				UIManager.setLookAndFeel(laf);
			}
		}
	}
}
