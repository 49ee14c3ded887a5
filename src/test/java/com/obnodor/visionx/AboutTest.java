/*
 * Starts the VisionX desktop program in client-only mode on the Swing event thread and clicks the
 * "About..." button on the login. It then checks that the About screen opened as a visible
 * internal frame with at least two tabs and exactly two buttons. Startup changes process-wide
 * state, so the test copies the system properties and notes the look and feel first, and restores
 * them, along with the security manager, in finally. Results leave the event-thread lambda through
 * one-element arrays.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;

/**
 * Tests the About dialog of the desktop program before login: the login's "About..." button
 * opens the {@link About} screen with its information tabs and its buttons.
 */
public class AboutTest
{
	/**
	 * Finds a button by its text.
	 * 
	 * @param pContainer the container to search
	 * @param pText the text
	 * @return the button or <code>null</code>
	 */
	private static AbstractButton findButton(Container pContainer, String pText)
	{
		// Searches the component tree depth first: the first button with exactly this text wins,
		// and a container's children are searched before its later siblings.
		for (Component comp : pContainer.getComponents())
		{
			if (comp instanceof AbstractButton && pText.equals(((AbstractButton)comp).getText()))
			{
				return (AbstractButton)comp;
			}
			else if (comp instanceof Container)
			{
				// A button is itself a Container, so a button with another text is searched into
				// as well.
				AbstractButton button = findButton((Container)comp, pText);
				
				if (button != null)
				{
					return button;
				}
			}
		}
		
		// Returns null when no button in the whole tree has the text.
		return null;
	}
	
	/**
	 * Starts VisionX, presses "About..." on the login and checks the shown About screen.
	 *
	 * @param pHome the configuration directory of the run
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAboutBeforeLogin(@TempDir File pHome) throws Exception
	{
		// The test is skipped, not failed, on machines without a display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// The copy lets finally undo the two properties set below and anything startup adds.
		Properties props = (Properties)System.getProperties().clone();
		// Kept by class name so the look and feel that startup installs can be replaced
		// afterwards.
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;

		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("Configuration.basedir", pHome.getAbsolutePath());

		// One-element arrays let the lambda store its results, since the local variables it uses
		// must be effectively final.
		SwingApplication[] launcher = new SwingApplication[1];
		About[] about = new About[1];

		try
		{
			// invokeAndWait runs startup and the click on the event thread and returns only when
			// both are done, so the About screen exists when the later checks run.
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					launcher[0] = new SwingApplication();
					// Without this, disposing the application at the end could exit the JVM and
					// end the test run.
					launcher[0].setSystemExitOnDispose(false);
					launcher[0].startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
					
					VisionX visionX = (VisionX)launcher[0].getApplication();
					
					// The program is still unconnected, which shows the About button is used
					// before login.
					assertFalse(visionX.isConnected());
					
					// doClick fires the button's action synchronously on the event thread.
					findButton((Container)((IComponent)visionX.getLogin()).getResource(), "About...").doClick();
					
					// The last About found among the open contents is kept; if none is found, the
					// array stays null and the check after invokeAndWait fails.
					for (Object content : visionX.getContents())
					{
						if (content instanceof About)
						{
							about[0] = (About)content;
						}
					}
				}
				catch (Throwable th)
				{
					// A Runnable cannot throw checked exceptions; invokeAndWait reports the
					// wrapped exception as an InvocationTargetException, which fails the test.
					throw new RuntimeException(th);
				}
			});
			
			assertNotNull(about[0]);
			
			VisionX visionX = (VisionX)launcher[0].getApplication();
			
			assertTrue(((IInternalFrame)visionX.getContainer(about[0])).isVisible());
			assertTrue(((Component)about[0].getResource()).isShowing());
			// The tabset holds the information tabs, and at least two are required.
			assertTrue(about[0].getTabsetPanel().getComponentCount() >= 2);
			
			IPanel buttons = about[0].getButtonPanel();
			
			// Exactly two components, so nothing besides the two buttons checked by text is on the
			// panel.
			assertEquals(2, buttons.getComponentCount());
			assertNotNull(findButton((Container)buttons.getResource(), "Change license"));
			assertNotNull(findButton((Container)buttons.getResource(), "Close"));
		}
		finally
		{
			// Startup may have failed before the launcher was created, and then there is nothing
			// to dispose.
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher[0].dispose();
					// The launcher's own window resource is disposed as well, after the
					// application.
					launcher[0].getResource().dispose();
				});
			}

			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// Restores the properties copied at the start, which removes visionx.run.clientOnly
			// and Configuration.basedir again.
			System.setProperties(props);

			if (laf != null)
			{
				UIManager.setLookAndFeel(laf);
			}
		}
	}
}
