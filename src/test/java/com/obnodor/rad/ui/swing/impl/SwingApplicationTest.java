/*
 * Starts a SwingApplication on the event thread from a temporary XML configuration and key=value
 * arguments, naming CountingApplication as the application class. It then checks the merged
 * parameters and title, that the application got the UI launcher and is shown in the launcher's
 * frame, and that dispose notifies it once. CountingApplication counts its visible and destroy
 * notifications in fields the test reads directly.
 */
package com.obnodor.rad.ui.swing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.container.SwingPanel;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.ui.IContainer;

/**
 * Tests that {@link SwingApplication} reads the configuration, takes the arguments as parameters, creates
 * the application with the launcher, shows it in its frame and destroys it on dispose.
 */
public class SwingApplicationTest
{
	/**
	 * An application that counts its notifications.
	 */
	public static class CountingApplication extends SwingPanel implements IApplication
	{
		/** the launcher. */
		private final ILauncher launcher;

		/** how often it was notified visible. */
		private int visible;

		/** how often it was notified destroyed. */
		private int destroyed;

		/**
		 * Creates the application.
		 *
		 * @param pLauncher the launcher
		 */
		public CountingApplication(ILauncher pLauncher)
		{
			// The launcher is kept so the test can check which launcher the application was given.
			launcher = pLauncher;
		}

		/** {@inheritDoc} */
		public ILauncher getLauncher()
		{
			return launcher;
		}

		/** {@inheritDoc} */
		public IContainer getContentPane()
		{
			// The application panel is its own content pane; the test checks that this panel is
			// inside the launcher's frame.
			return this;
		}

		/** {@inheritDoc} */
		public void notifyVisible()
		{
			visible++;
		}

		/** {@inheritDoc} */
		public void notifyDestroy()
		{
			destroyed++;
		}
	}

	/**
	 * Starts an application from a configuration and arguments.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testStartup() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// The configuration sets Application.name, plus serverbase and title inside the
		// Application element.
		File config = File.createTempFile("application", ".xml");
		config.deleteOnExit();

		Files.write(config.toPath(), ("<?xml version=\"1.0\"?>\n<application>\n  <Application.name>Test</Application.name>\n"
									  + "  <Application>\n    <serverbase>http://config</serverbase>\n    <title>Test title</title>\n  </Application>\n"
									  + "</application>\n").getBytes(StandardCharsets.UTF_8));

		// Carries the launcher out of the event thread lambda.
		SwingApplication[] launcher = new SwingApplication[1];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher[0] = new SwingApplication();
				// Turned off because the test disposes the launcher itself.
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(CountingApplication.class.getName(), config.getAbsolutePath(),
									new String[] {"Application.serverbase=http://localhost:8080", "custom=a=b"});
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});

		try
		{
			SwingApplication app = launcher[0];

			// the arguments win over the configuration
			assertEquals("http://localhost:8080", app.getParameter("Application.serverbase"));
			// The argument is split at its first '=' only: custom=a=b gives custom with the value
			// a=b.
			assertEquals("a=b", app.getParameter("custom"));
			assertEquals("Test", app.getParameter("Application.name"));
			// The title comes from the title element inside Application in the configuration.
			assertEquals("Test title", app.getTitle());

			CountingApplication application = (CountingApplication)app.getApplication();

			// the application gets the UI launcher that wraps the Swing launcher
			assertSame(app.getUILauncher(), application.getLauncher());
			assertSame(app, app.getUILauncher().getUIResource());
			assertEquals(1, application.visible);
			assertTrue(app.getResource().isShowing());
			assertTrue(SwingUtilities.isDescendingFrom((java.awt.Component)application.getResource(), app.getResource()));

			SwingUtilities.invokeAndWait(app::dispose);

			// Disposing the launcher notified the application exactly once.
			assertEquals(1, application.destroyed);
			assertTrue(app.isDisposed());
		}
		finally
		{
			// The frame is disposed even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> launcher[0].getResource().dispose());
		}
	}
}
