/*
 * Starts a Swing ProjX client logged in over a direct connection and a second admin connection to
 * the same application, whose configuration injects the Maintenance object. The admin turns
 * maintenance on and off; each time the client runs one alive check on its own thread and the UI
 * thread is flushed, and the test then looks for the message and countdown labels in the frame.
 * findLabel searches the component tree, and waitForTime polls the countdown text on the UI
 * thread. The finally block turns maintenance off, disposes the client and restores the
 * configuration directory.
 */
package com.obnodor.apps.projx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.server.object.Maintenance;
import com.obnodor.apps.server.object.MaintenanceTest;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.remote.MasterConnection;

/**
 * Tests the maintenance mode on the client: an administrator switches the maintenance mode
 * of an application on, and the {@link ProjX} of a user who is logged in shows the maintenance panel
 * with the administrator's message; switched off, the panel goes away. Each showing with a delay
 * counts down from the delay, over several showings in a row, and a countdown that ends logs the
 * user out. Shown again while it is shown, with a new message or delay, it shows them and
 * counts down from the new delay, without logging the user out before its end.
 */
public class MaintenancePanelTest
{
	/** the application name. */
	private static final String APP = "i17maintenance";
	
	/**
	 * Finds a label by its text.
	 * 
	 * @param pContainer the container to search
	 * @param pText the text
	 * @return the label or <code>null</code>
	 */
	private static JLabel findLabel(Container pContainer, String pText)
	{
		// Depth first over children, returning the first label whose text matches exactly.
		for (Component comp : pContainer.getComponents())
		{
			if (comp instanceof JLabel && pText.equals(((JLabel)comp).getText()))
			{
				return (JLabel)comp;
			}
			else if (comp instanceof Container)
			{
				// A label is a Container too, so labels that don't match are searched as well; any
				// other container with a match ends the search.
				JLabel label = findLabel((Container)comp, pText);
				
				if (label != null)
				{
					return label;
				}
			}
		}
		
		// Returned when nothing under pContainer matches, which callers treat as a panel not
		// shown.
		return null;
	}
	
	/**
	 * Runs the alive check of the user's client, on a thread of its own as the connection's alive
	 * thread, and waits until the UI thread has handled what it learned.
	 * 
	 * @param pProjX the user's application
	 * @throws Throwable if the check fails
	 */
	private static void checkAlive(ProjX pProjX) throws Throwable
	{
		// A one-element array lets the lambda hand its error back to this thread.
		Throwable[] error = new Throwable[1];
		
		// Runs off the UI thread, as the alive thread would, so the client can post its reaction
		// to the UI thread without waiting on itself.
		Thread alive = new Thread(() -> 
		{
			try
			{
				pProjX.getConnection().setAndCheckAlive();
			}
			catch (Throwable th)
			{
				error[0] = th;
			}
		});
		alive.start();
		// Waits up to 60 seconds; a check still running after that leaves error[0] null and the
		// test carries on.
		alive.join(60000);
		
		assertNull(error[0]);
		
		// The first empty task runs after the events the check posted; the second also runs after
		// events those events posted.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}
	
	/**
	 * Waits until the shown maintenance panel's time of the automatic logout starts with the
	 * given text.
	 * 
	 * @param pFrame the user's frame
	 * @param pStart the start of the time, e.g. <code>04:5</code>
	 * @param pStep the step, for the failure
	 * @throws Throwable if the time shows something else for 5 seconds
	 */
	private static void waitForTime(JFrame pFrame, String pStart, String pStep) throws Throwable
	{
		// A one-element array carries the text out of the UI-thread lambda.
		String[] time = new String[1];
		
		// 50 rounds of 100 ms give about 5 seconds.
		for (int i = 0; i < 50; i++)
		{
			SwingUtilities.invokeAndWait(() ->
			{
				JLabel label = findLabel(pFrame.getContentPane(), "Automatic logout in");
				
				// Reset each round, so a panel that went away reports null rather than an old
				// time.
				time[0] = null;
				
				if (label != null && label.isShowing())
				{
					// The time is taken from a label beside the caption in the same parent; with
					// several, the last one wins.
					for (Component comp : label.getParent().getComponents())
					{
						if (comp != label && comp instanceof JLabel)
						{
							time[0] = ((JLabel)comp).getText();
						}
					}
				}
			});
			
			// A prefix match: 04:5 matches 04:59 down to 04:50, the first ten seconds of a
			// 5-minute countdown.
			if (time[0] != null && time[0].startsWith(pStart))
			{
				return;
			}
			
			Thread.sleep(100);
		}
		
		fail(pStep + ": the maintenance panel shows " + time[0] + ", not " + pStart + "...");
	}
	
	/**
	 * A user logs in with ProjX; the administrator switches maintenance on with a message and
	 * later off; the user's ProjX learns it with its next alive check and shows, then hides the
	 * maintenance panel, several times in a row; each showing counts the delay of 5 minutes down.
	 * Two changes of the message while it is shown show the new message and go on counting down,
	 * and maintenance switched off then hides it, with the user still logged in. At last, the delay of
	 * a shown maintenance changes to 1 minute, which counts down to its end and logs the user out.
	 * 
	 * @param pHome the configuration directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testUserSeesMaintenance(@TempDir Path pHome) throws Throwable
	{
		// The client opens a real frame, so the test is skipped without a display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		File fiApp = new File(pHome.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The security manager comes from MaintenanceTest, and Maintenance is injected so the
		// admin can call it under the name maintenance.
		Files.write(new File(fiApp, "config.xml").toPath(), 
				    ("<application>\n"
				     + "  <securitymanager><class>" + MaintenanceTest.TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				     + "  <injectobjects>" + Maintenance.class.getName() + "</injectobjects>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		String previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", pHome.toString());
		// Runs after the property is set, so the application is read from the temporary directory.
		Configuration.cleanup();
		
		// A one-element array lets the UI-thread lambda hand the launcher out.
		SwingApplication[] launcher = new SwingApplication[1];
		MasterConnection conAdmin = null;
		
		try
		{
			// Startup and login run on the UI thread, where Swing components must be built.
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					launcher[0] = new SwingApplication();
					// Keeps dispose in the finally block from ending the JVM.
					launcher[0].setSystemExitOnDispose(false);
					launcher[0].startup(ProjX.class.getName(), null, new String[] {"Application.Login.application=" + APP, 
							                                                        "Application.connectionClass=" + DirectServerConnection.class.getName()});
					
					ProjX projx = (ProjX)launcher[0].getApplication();
					projx.getLogin().setUserName("bob");
					projx.getLogin().setPassword("secret");
					projx.doLogin(null);
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			});
			
			ProjX projx = (ProjX)launcher[0].getApplication();
			
			assertTrue(projx.isConnected());
			
			conAdmin = new MasterConnection(new DirectServerConnection());
			conAdmin.setApplicationName(APP);
			conAdmin.setUserName("admin");
			conAdmin.setPassword("secret");
			conAdmin.setAliveInterval(-1);
			conAdmin.setProperty("client.monilent", Boolean.TRUE);
			conAdmin.open();
			
			JFrame frame = launcher[0].getResource();
			String message = "Update at noon, please save your work";
			
			// shown and hidden eight times in a row, as a countdown's thread starts at times before the
			// panel has stored it
			for (int i = 0; i < 16; i++)
			{
				// Even rounds switch maintenance on and odd rounds off, so 16 rounds give eight
				// showings and eight hidings.
				boolean bEnable = i % 2 == 0;
				
				// The arguments are message, delay and on or off; 5 gives the countdown that
				// starts at 05:00.
				conAdmin.call("maintenance", "setMaintenanceMode", message, BigDecimal.valueOf(5), Boolean.valueOf(bEnable));
				
				checkAlive(projx);
				
				JLabel label = findLabel(frame.getContentPane(), message);
				
				if (bEnable)
				{
					assertNotNull(label);
					assertTrue(label.isShowing());
					
					// the time counts down from the delay: a few seconds later it shows less
					waitForTime(frame, "04:5", "showing " + (i / 2 + 1));
				}
				else
				{
					// After switching off the label may still exist, but it must not be showing.
					assertFalse(label != null && label.isShowing());
				}
			}
			
			// shown and counting, then two changes of the message in a row: each shows the new message
			// and counts down, and the user stays logged in
			for (String change : new String[] {message, "Update at one, please save your work", "Update at two, please save your work"})
			{
				// The first value equals the message already shown, so this round also covers
				// showing the same message again.
				conAdmin.call("maintenance", "setMaintenanceMode", change, BigDecimal.valueOf(5), Boolean.TRUE);
				
				checkAlive(projx);
				
				JLabel label = findLabel(frame.getContentPane(), change);
				
				// The message is passed so a failure names which change broke.
				assertTrue(label != null && label.isShowing(), change);
				
				waitForTime(frame, "04:5", change);
				
				assertTrue(projx.isConnected(), change);
			}
			
			// switched off, the panel goes away, and no countdown logs the user out a second later
			conAdmin.call("maintenance", "setMaintenanceMode", message, BigDecimal.valueOf(5), Boolean.FALSE);
			
			checkAlive(projx);
			// 1.5 seconds give a countdown that kept running the chance to reach a logout before
			// the check below.
			Thread.sleep(1500);
			SwingUtilities.invokeAndWait(() -> { });
			
			JLabel label = findLabel(frame.getContentPane(), "Update at two, please save your work");
			
			assertFalse(label != null && label.isShowing());
			assertTrue(projx.isConnected());
			
			// shown again, a change of the delay to 1 minute counts down from 01:00, and the end of
			// the countdown, not earlier, logs the user out, and the panel goes away
			conAdmin.call("maintenance", "setMaintenanceMode", message, BigDecimal.valueOf(5), Boolean.TRUE);
			
			checkAlive(projx);
			waitForTime(frame, "04:5", "last showing");
			
			// Taken just before the delay changes to 1 minute, so the elapsed time covers the
			// whole new countdown.
			long start = System.currentTimeMillis();
			
			conAdmin.call("maintenance", "setMaintenanceMode", message, BigDecimal.ONE, Boolean.TRUE);
			
			checkAlive(projx);
			// 01:00 proves the countdown restarted from the new delay, and 00:5 that it then runs
			// down.
			waitForTime(frame, "01:00", "changed delay");
			waitForTime(frame, "00:5", "changed delay");
			
			// Polls up to 150 times 500 ms, about 75 seconds, and stops as soon as the user is
			// logged out.
			for (int i = 0; i < 150 && projx.isConnected(); i++)
			{
				Thread.sleep(500);
			}
			
			assertFalse(projx.isConnected());
			// At least 59 of the 60 seconds must have passed, so the logout came at the end and
			// not earlier.
			assertTrue(System.currentTimeMillis() - start >= 59000);
			
			SwingUtilities.invokeAndWait(() -> { });
			
			label = findLabel(frame.getContentPane(), message);
			
			assertFalse(label != null && label.isShowing());
		}
		finally
		{
			if (conAdmin != null)
			{
				// Switches maintenance off even after a failure; the null message and delay go
				// with false.
				conAdmin.call("maintenance", "setMaintenanceMode", null, null, Boolean.FALSE);
				conAdmin.close();
			}
			
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					// The application and then its frame are disposed on the UI thread.
					launcher[0].dispose();
					launcher[0].getResource().dispose();
				});
			}
			
			if (previousBaseDir == null)
			{
				System.clearProperty("Configuration.basedir");
			}
			else
			{
				System.setProperty("Configuration.basedir", previousBaseDir);
			}
			
			// Runs after the property is restored, so configuration read from the temporary
			// directory doesn't carry over to other tests.
			Configuration.cleanup();
		}
	}
	
}	// MaintenancePanelTest
