/*
 * Starts the desktop program on the Swing event thread with a configuration that names a security
 * manager and a master session, then logs in as admin and waits for the setup wizard to appear.
 * The configuration lives in a JUnit temporary directory named by Configuration.basedir.
 * clientOnly keeps the run to the client side. System properties, the look and feel and the
 * monitored security manager are JVM-wide. They are therefore saved or cleared before the start
 * and put back in finally, so later tests in the same JVM don't see this run's values.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.visionx.server.security.VisionXDBSecurityManager;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.setup.WelcomePage;

/**
 * Tests the way from the program's start to the setup: the desktop program starts as its
 * launcher ends it, a login without licence and repository is refused by the program's security
 * manager, and the program opens the setup wizard over a configuration session of the
 * {@link Setup} life-cycle object, instead of showing an error.
 */
public class RefusedLoginTest
{
	/**
	 * Starts VisionX, logs in, and checks that the setup wizard shows its welcome page.
	 *
	 * @param pHome the configuration directory of the run
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testRefusedLoginOpensSetup(@TempDir File pHome) throws Throwable
	{
		// Skipped on a headless JVM, since the launcher builds Swing frames.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		File fiApp = new File(pHome, "apps/visionx");
		fiApp.mkdirs();

		// The class names are written from the classes themselves, so renaming either class keeps
		// this configuration in step.
		Files.write(new File(fiApp, "config.xml").toPath(),
				    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				     + "  <securitymanager><class>" + VisionXDBSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + Session.class.getName() + "</mastersession></lifecycle>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));

		// A clone, because System.setProperties in finally replaces the whole property set.
		// Without it, clientOnly and basedir would remain for later tests.
		Properties props = (Properties)System.getProperties().clone();
		// Kept as a class name so finally can set the same look and feel again.
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;

		// no embedded database and server, the configuration of the run
		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("Configuration.basedir", pHome.getAbsolutePath());
		Configuration.cleanup();
		// the security manager of an earlier run is forgotten
		Server.getInstance().getMonitoring().removeSecurityManager("visionx");

		// A one-element array, because the lambda can't assign a local. It stays null if
		// construction fails, which finally checks before disposing.
		SwingApplication[] launcher = new SwingApplication[1];

		try
		{
			// invokeAndWait blocks until startup is done. A checked Throwable is wrapped because a
			// Runnable can't throw it, and invokeAndWait passes it on wrapped once more.
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					launcher[0] = new SwingApplication();
					// Keeps dispose in finally from ending the JVM and with it the test run.
					launcher[0].setSystemExitOnDispose(false);
					launcher[0].startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			});

			VisionX visionX = (VisionX)launcher[0].getApplication();

			SwingUtilities.invokeAndWait(() -> visionX.loginImmediate("admin", "admin"));

			WizardFrame[] frame = new WizardFrame[1];
			
			// Polls up to 100 times at 100 ms, about ten seconds, reading the wizard manager on
			// the event thread each time. It stops at the first frame found and leaves the
			// assertion below to fail if none appears.
			for (int i = 0; i < 100 && frame[0] == null; i++)
			{
				Thread.sleep(100);
				
				SwingUtilities.invokeAndWait(() -> frame[0] = visionX.getWizardManager() != null ? visionX.getWizardManager().getRootWizardFrame() : null);
			}
			
			assertNotNull(frame[0], "no setup wizard");
			assertTrue(visionX.isSetup());
			assertEquals(WelcomePage.class, frame[0].getCurrentWizardPage().getClass());
			assertTrue(frame[0].isVisible());
			
			// the user cancels the setup, which closes the setup's connection
			NewWorkScreenWizardTest.run(frame[0]::cancelWizard);
		}
		finally
		{
			// Disposing runs on the event thread, and only if the launcher was created.
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher[0].dispose();
					launcher[0].getResource().dispose();
				});
			}

			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// Restores the saved properties before the configuration is cleaned again, so it is
			// read from the original basedir afterwards.
			System.setProperties(props);
			Configuration.cleanup();
			Server.getInstance().getMonitoring().removeSecurityManager("visionx");

			if (laf != null)
			{
				UIManager.setLookAndFeel(laf);
			}
		}
	}
}
