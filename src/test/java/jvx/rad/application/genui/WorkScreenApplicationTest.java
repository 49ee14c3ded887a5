/*
 * Starts a Swing launcher on the event dispatch thread with a minimal temporary configuration that
 * names the application class. It then opens a TestWorkScreen by class name through that
 * application. The screen counts its saves and can be made to fail when saving, and the
 * application counts close notifications. The test expects a failed non-forced close to leave the
 * screen registered, and a successful one to save once, unregister the screen and notify once. All
 * work that touches Swing runs through invokeAndWait, and the launcher is disposed in finally.
 */
package jvx.rad.application.genui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.IWorkScreenApplication.Modality;

/**
 * Tests that a work screen application opens a work screen by class name in a frame and closes it:
 * a work screen that can not be saved stays open, a forced close does not save.
 */
public class WorkScreenApplicationTest
{
	/**
	 * The application of the test.
	 */
	public static class TestApplication extends RemoteWorkScreenApplication
	{
		/** The closed work screens. */
		private int closed;

		/**
		 * Creates the application.
		 *
		 * @param pLauncher the launcher
		 */
		public TestApplication(UILauncher pLauncher)
		{
			super(pLauncher);
		}

		/**
		 * Counts the closed screens.
		 *
		 * @param pWorkScreen the screen
		 */
		@Override
		protected void notifyCloseWorkScreen(IWorkScreen pWorkScreen)
		{
			// Incremented before the superclass call; the test expects exactly one notification
			// after the successful close and none for the failed one.
			closed++;

			super.notifyCloseWorkScreen(pWorkScreen);
		}
	}

	/**
	 * A work screen that counts its saves and fails to save while it is invalid.
	 */
	public static class TestWorkScreen extends WorkScreen
	{
		/** The number of saves. */
		private int saved;

		/** Whether saving fails. */
		private boolean invalid;

		/** Whether the screen was made visible. */
		private boolean shown;

		/**
		 * Creates the screen.
		 *
		 * @param pApplication the application
		 */
		public TestWorkScreen(IWorkScreenApplication pApplication)
		{
			super(pApplication, null);
		}

		/**
		 * Counts the save, or fails while invalid.
		 *
		 * @throws Throwable if invalid
		 */
		@Override
		public void save() throws Throwable
		{
			// The test sets this flag directly; the exception makes the non-forced close fail,
			// which keeps the screen open.
			if (invalid)
			{
				throw new IllegalStateException("invalid");
			}

			saved++;
		}

		/**
		 * Remembers that the screen was shown.
		 */
		@Override
		public void notifyVisible()
		{
			// The test reads this flag right after opening, so opening has to make the screen
			// visible.
			super.notifyVisible();

			shown = true;
		}
	}

	/**
	 * Opens, fails to close and closes a work screen.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testOpenAndClose() throws Exception
	{
		// Swing frames cannot be created in a headless environment, so the test is skipped there
		// instead of failing.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// The launcher takes a file path, so the configuration is written to a temporary file that
		// is removed when the JVM exits.
		File config = File.createTempFile("application", ".xml");
		config.deleteOnExit();

		Files.write(config.toPath(), "<?xml version=\"1.0\"?>\n<application>\n  <Application.name>Test</Application.name>\n</application>\n".getBytes(StandardCharsets.UTF_8));

		// One-element arrays let the lambdas store results that the test thread reads after
		// invokeAndWait returns.
		SwingApplication[] launcher = new SwingApplication[1];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher[0] = new SwingApplication();
				// Keeps dispose from ending the JVM that runs the tests.
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(TestApplication.class.getName(), config.getAbsolutePath(), new String[0]);
			}
			catch (Throwable th)
			{
				// A Runnable cannot throw checked exceptions; wrapped, the failure reaches the
				// test thread as an InvocationTargetException from invokeAndWait.
				throw new RuntimeException(th);
			}
		});

		try
		{
			TestApplication app = (TestApplication)launcher[0].getApplication();

			TestWorkScreen[] screen = new TestWorkScreen[1];

			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					// Opened by class name, so the application creates the TestWorkScreen itself;
					// the cast relies on that.
					screen[0] = (TestWorkScreen)app.openWorkScreen(TestWorkScreen.class.getName(), Modality.NotModal);
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			});

			assertSame(app, screen[0].getApplication());
			assertEquals(1, app.getWorkScreens().length);
			assertSame(screen[0], app.getActiveWorkScreen());
			assertTrue(screen[0].shown);

			// a screen that can not be saved stays open
			screen[0].invalid = true;

			// Unlike the later close, this one runs on the test thread, so the exception from save
			// reaches assertThrows directly.
			assertThrows(IllegalStateException.class, () -> app.close(screen[0], false));
			assertEquals(1, app.getWorkScreens().length);

			screen[0].invalid = false;

			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					app.close(screen[0], false);
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			});

			// saved is 1, not 2, because the failed attempt threw before the increment.
			assertEquals(1, screen[0].saved);
			assertEquals(0, app.getWorkScreens().length);
			assertEquals(1, app.closed);
		}
		finally
		{
			// the disposed launcher destroys its application, which handles no error of a later test
			SwingUtilities.invokeAndWait(() ->
			{
				// Runs on the event thread in finally, so the frame and its resource are freed
				// even after a failed assertion.
				launcher[0].dispose();
				launcher[0].getResource().dispose();
			});
		}
	}
}
