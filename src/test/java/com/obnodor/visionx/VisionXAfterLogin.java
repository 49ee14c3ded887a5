package com.obnodor.visionx;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.obnodor.rad.server.CallContext;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;

/**
 * Starts the desktop program where it stands after its login passed the licence gate, as far as the
 * Marketplace needs it: the repository's <code>zone/</code> with a user in a small SQLite database of the
 * framework's security manager, {@link VisionX} started by its launcher with the connection of that user
 * (the session property that {@link Session}'s constructor sets after its licence check: the store's URL),
 * its application list and application panel; the VisionX zone names the URL of the store that a test
 * started. The rest of VisionX's model after login needs the repository database and is left out. Test
 * scope only.
 */
final class VisionXAfterLogin
{
	/** the installation zone. */
	final Path zone;
	
	/** the launcher of the program. */
	private SwingApplication launcher;
	
	/** the program. */
	VisionX visionX;
	
	/** the connection of the logged in user. */
	MasterConnection connection;
	
	/** the system properties before the start. */
	private final Properties properties = (Properties)System.getProperties().clone();
	
	/** the look and feel before the start. */
	private final String lookAndFeel = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
	
	/**
	 * Starts the program and logs a user in.
	 * 
	 * @param pFeatures the licensed features
	 * @throws Throwable if the start fails
	 */
	VisionXAfterLogin(ProductFeature... pFeatures) throws Throwable
	{
		this(null, pFeatures);
	}
	
	/**
	 * Starts the program with the URL of a store and logs a user in.
	 * 
	 * @param pStoreUrl the URL of the store, or <code>null</code> for the zone's
	 * @param pFeatures the licensed features
	 * @throws Throwable if the start fails
	 */
	VisionXAfterLogin(String pStoreUrl, ProductFeature... pFeatures) throws Throwable
	{
		zone = GatePassed.installZone();
		GatePassed.license(pFeatures);
		
		if (pStoreUrl != null)
		{
			File config = zone.resolve("apps/visionx/config.xml").toFile();
			
			XmlNode node = XmlWorker.readNode(config);
			node.setNode("/application/store/url", pStoreUrl);
			XmlWorker.writeNode(config, node);
		}
		
		String url = "jdbc:sqlite:" + zone.resolve("users.db");
		
		try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement())
		{
			stmt.execute("create table USERS (ID integer primary key, USERNAME varchar(100), PASSWORD varchar(100))");
			
			try (PreparedStatement insert = con.prepareStatement("insert into USERS (USERNAME, PASSWORD) values (?, ?)"))
			{
				insert.setString(1, "admin");
				insert.setString(2, AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "admin"));
				insert.executeUpdate();
			}
		}
		
		GatePassed.useDatabase(url, null, null);
		
		System.setProperty("visionx.run.clientOnly", "true");
		
		connection = GatePassed.connect("admin", "admin");
		
		ISession session = Server.getInstance().getSessionManager().get(connection.getConnectionId());
		
		CallContext call = new CallContext(session, null, "startLicenseObserver");
		
		try
		{
			invoke(session.get(null), Session.class, "startLicenseObserver");
		}
		finally
		{
			call.release();
		}
		
		// the session's properties come with the next call
		connection.callAction("getLicenseInformation");
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher = new SwingApplication();
				launcher.setSystemExitOnDispose(false);
				launcher.startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				
				visionX = (VisionX)launcher.getApplication();
				visionX.setConnection(connection);
				visionX.getDataSource().open();
				visionX.createApplicationsDataBook();
				
				invoke(visionX, VisionX.class, "buildApplicationPanel");
			}
			catch (Throwable th)
			{
				throw new IllegalStateException(th);
			}
		});
	}
	
	/**
	 * Calls a method without parameters that the program calls after the login.
	 * 
	 * @param pObject the object
	 * @param pClass the class that declares the method
	 * @param pName the name of the method
	 * @throws Exception if the call fails
	 */
	private static void invoke(Object pObject, Class<?> pClass, String pName) throws Exception
	{
		Method method = pClass.getDeclaredMethod(pName);
		method.setAccessible(true);
		method.invoke(pObject);
	}
	
	/**
	 * Closes the program, and gives back the configuration and system properties.
	 * 
	 * @throws Exception if closing fails
	 */
	void close() throws Exception
	{
		try
		{
			if (launcher != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher.dispose();
					((JFrame)launcher.getResource()).dispose();
				});
			}
		}
		finally
		{
			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			System.setProperties(properties);
			
			if (lookAndFeel != null)
			{
				UIManager.setLookAndFeel(lookAndFeel);
			}
			
			GatePassed.restore();
		}
	}
	
}	// VisionXAfterLogin
