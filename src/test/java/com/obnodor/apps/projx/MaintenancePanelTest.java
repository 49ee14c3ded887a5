package com.obnodor.apps.projx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Tests the maintenance mode on the client (job B4): an administrator switches the maintenance mode
 * of an application on, and the {@link ProjX} of a user who is logged in shows the maintenance panel
 * with the administrator's message; switched off, the panel goes away.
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
		for (Component comp : pContainer.getComponents())
		{
			if (comp instanceof JLabel && pText.equals(((JLabel)comp).getText()))
			{
				return (JLabel)comp;
			}
			else if (comp instanceof Container)
			{
				JLabel label = findLabel((Container)comp, pText);
				
				if (label != null)
				{
					return label;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A user logs in with ProjX; the administrator switches maintenance on with a message and
	 * later off; the user's ProjX learns it with its next alive check and shows, then hides the
	 * maintenance panel.
	 * 
	 * @param pHome the configuration directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testUserSeesMaintenance(@TempDir Path pHome) throws Throwable
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		File fiApp = new File(pHome.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		Files.write(new File(fiApp, "config.xml").toPath(), 
				    ("<application>\n"
				     + "  <securitymanager><class>" + MaintenanceTest.TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				     + "  <injectobjects>" + Maintenance.class.getName() + "</injectobjects>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		String previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", pHome.toString());
		Configuration.cleanup();
		
		SwingApplication[] launcher = new SwingApplication[1];
		MasterConnection conAdmin = null;
		
		try
		{
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					launcher[0] = new SwingApplication();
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
			
			JFrame frame = (JFrame)launcher[0].getResource();
			String message = "Update at noon, please save your work";
			
			for (boolean bEnable : new boolean[] {true, false})
			{
				conAdmin.call("maintenance", "setMaintenanceMode", message, BigDecimal.valueOf(5), Boolean.valueOf(bEnable));
				
				// the alive check of the user's client, on a thread of its own as the connection's alive thread
				Throwable[] error = new Throwable[1];
				
				Thread alive = new Thread(() -> 
				{
					try
					{
						((MasterConnection)projx.getConnection()).setAndCheckAlive();
					}
					catch (Throwable th)
					{
						error[0] = th;
					}
				});
				alive.start();
				alive.join(60000);
				
				assertNull(error[0]);
				
				SwingUtilities.invokeAndWait(() -> { });
				SwingUtilities.invokeAndWait(() -> { });
				
				JLabel label = findLabel(frame.getContentPane(), message);
				
				if (bEnable)
				{
					assertNotNull(label);
					assertTrue(label.isShowing());
				}
				else
				{
					assertFalse(label != null && label.isShowing());
				}
			}
		}
		finally
		{
			if (conAdmin != null)
			{
				conAdmin.call("maintenance", "setMaintenanceMode", null, null, Boolean.FALSE);
				conAdmin.close();
			}
			
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher[0].dispose();
					((JFrame)launcher[0].getResource()).dispose();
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
			
			Configuration.cleanup();
		}
	}
	
}	// MaintenancePanelTest
