/*
 * Writes a config.xml for an application whose sessions all get a Maintenance object injected,
 * then opens MasterConnections over a DirectServerConnection as an administrator client and as a
 * plain user. The administrator switches the maintenance mode on and off with calls to the
 * maintenance object, and the test checks which logins succeed in between. The configuration
 * directory is set in BeforeAll and restored in AfterAll, and the mode is switched off in finally,
 * so a failing assertion does not leave logins blocked.
 */
package com.obnodor.apps.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.MaintenanceException;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;

/**
 * Tests the {@link Maintenance} server object, injected into every session of an application as
 * session validator: while the maintenance mode is on, only administrator sessions may log in.
 */
public class MaintenanceTest
{
	/** the application name. */
	private static final String APP = "maintenancetest";
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Creates the configuration of the test application with the injected maintenance object.
	 * 
	 * @throws Exception if it can not be written
	 */
	@BeforeAll
	public static void setUpConfig() throws Exception
	{
		// A fresh temporary directory per run keeps the generated configuration apart from any
		// real one.
		Path baseDir = Files.createTempDirectory("rad");
		
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The plain GenericBean as master session suffices, because the calls go only to the
		// injected maintenance object.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				         + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				         + "  <injectobjects>" + Maintenance.class.getName() + "</injectobjects>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// Kept so tearDownConfig can restore or clear the property after all tests.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		Configuration.cleanup();
	}
	
	/**
	 * Restores the configuration directory.
	 */
	@AfterAll
	public static void tearDownConfig()
	{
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
	
	/**
	 * Opens a connection.
	 * 
	 * @param pUserName the user
	 * @param pAdmin whether the client is the administrator client
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	private static MasterConnection open(String pUserName, boolean pAdmin) throws Throwable
	{
		// The password secret is what TestSecurityManager accepts, so only the maintenance check
		// can refuse a login here.
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName(APP);
		con.setUserName(pUserName);
		con.setPassword("secret");
		con.setAliveInterval(-1);
		
		if (pAdmin)
		{
			// This property is the only difference between admin and user connections opened here,
			// so it is what lets the admin log in during maintenance.
			con.setProperty("client.monilent", Boolean.TRUE);
		}
		
		con.open();
		
		return con;
	}
	
	/**
	 * The administrator switches the maintenance mode on: a user's login is refused, the
	 * administrator may still log in; switched off, the user logs in again.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMaintenanceModeBlocksLogin() throws Throwable
	{
		MasterConnection conAdmin = open("admin", true);
		
		try
		{
			// The message, the zero value and TRUE are passed as given; TRUE switches the mode on,
			// which the next assertion confirms.
			conAdmin.call("maintenance", "setMaintenanceMode", "Update at noon", BigDecimal.valueOf(0), Boolean.TRUE);
			
			assertEquals(Boolean.TRUE, conAdmin.call("maintenance", "isMaintenanceMode"));
			
			// A user login is refused with a MaintenanceException whose message mentions the
			// maintenance mode.
			MaintenanceException me = assertThrows(MaintenanceException.class, () -> open("user", false));
			assertTrue(me.getMessage().contains("maintenance mode"));
			
			// A second administrator login still succeeds and is closed at once.
			open("admin", true).close();
			
			// With the mode off, the same user login must succeed again.
			conAdmin.call("maintenance", "setMaintenanceMode", null, null, Boolean.FALSE);
			
			open("user", false).close();
		}
		finally
		{
			// Switching off again here keeps the mode from staying on when an assertion above
			// fails.
			conAdmin.call("maintenance", "setMaintenanceMode", null, null, Boolean.FALSE);
			conAdmin.close();
		}
	}
	
	/**
	 * The security manager of the test application: every user with password secret.
	 */
	public static class TestSecurityManager extends AbstractSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		public void validateAuthentication(ISession pSession) throws Exception
		{
			// Any user name is accepted; only the password is checked.
			if (!"secret".equals(pSession.getPassword()))
			{
				throw new SecurityException("Invalid user or password!");
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void changePassword(ISession pSession) throws Exception
		{
			throw new SecurityException("Not allowed!");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			return new DefaultAccessController();
		}
	}
	
}	// MaintenanceTest
