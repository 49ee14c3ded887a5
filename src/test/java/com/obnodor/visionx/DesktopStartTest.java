/*
 * Starts the desktop program the way its launcher does and checks the first screen it shows. The
 * program runs client-only, with its configuration in a temporary directory. The Swing launcher is
 * started on the event dispatch thread and the test thread waits for it to finish. Then the test
 * checks four things: the frame is showing, there is no connection, and the login is visible and
 * placed inside that frame. The system properties, the security manager and the look and feel are
 * changed JVM-wide, so they are saved first and restored in the finally block for the tests that
 * run after this one.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

import com.obnodor.rad.ui.swing.impl.SwingApplication;

/**
 * Tests the start of the desktop program as its launcher ends it: a {@link SwingApplication} starts
 * {@link VisionX} with the program's <code>application.xml</code> (in-process server connection) and shows
 * the VisionX login in its frame, not connected.
 */
public class DesktopStartTest
{
	/**
	 * Starts VisionX and checks that the login is shown.
	 *
	 * @param pHome the configuration directory of the run
	 * @throws Exception if the test fails
	 */
	@Test
	public void testStartShowsLogin(@TempDir File pHome) throws Exception
	{
		// Without a display no frame can be shown, so the test is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		Properties props = (Properties)System.getProperties().clone();
		// Holds the class name of the current look and feel, or null if none is installed; a null
		// value means nothing is restored later.
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;

		// no embedded database and server, the configuration outside the installation
		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("Configuration.basedir", pHome.getAbsolutePath());

		// A one-element array, because the lambda can't assign a local variable but must hand the
		// launcher back to the test thread and to the finally block.
		SwingApplication[] launcher = new SwingApplication[1];

		try
		{
			// invokeAndWait blocks until startup has run on the event thread, so the assertions
			// below see a finished UI.
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					launcher[0] = new SwingApplication();
					launcher[0].setSystemExitOnDispose(false);
					launcher[0].startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				}
				catch (Throwable th)
				{
					// Runnable can't throw checked exceptions, so they are wrapped; invokeAndWait
					// then reports the failure as an InvocationTargetException to the test.
					throw new RuntimeException(th);
				}
			});

			JFrame frame = launcher[0].getResource();
			VisionX visionX = (VisionX)launcher[0].getApplication();
			// The cast fails with a ClassCastException if the program's login is not a TabLogin.
			TabLogin login = (TabLogin)visionX.getLogin();

			assertTrue(frame.isShowing());
			assertFalse(visionX.isConnected());
			assertTrue(login.isVisible());
			// Checks the login's component against the frame's own hierarchy, not just that it is
			// visible somewhere.
			assertTrue(SwingUtilities.isDescendingFrom((Component)login.getResource(), frame));
		}
		finally
		{
			// Stays null if the launcher's constructor failed; then there is nothing to dispose.
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher[0].dispose();
					// The application and then its frame are disposed, both on the event thread.
					launcher[0].getResource().dispose();
				});
			}

			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// Restores the snapshot, which also drops the two properties set above.
			System.setProperties(props);

			if (laf != null)
			{
				UIManager.setLookAndFeel(laf);
			}
		}
	}
}
