/*
 * Starts a VisionX desktop program for a test with a user already logged in. The constructor sets
 * up a zone and licence through GatePassed and can rewrite the zone's store URL. It then fills
 * either a SQLite USERS table or a PostgreSQL repository, connects as admin, runs the session's
 * startLicenseObserver and starts the Swing launcher on the event thread. Tests read zone, visionX
 * and connection afterwards. close must end every test: it disposes the launcher and puts back the
 * system properties and look and feel. Those two fields are captured during construction, before
 * the constructor body changes anything.
 */
package com.obnodor.visionx;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.obnodor.rad.server.CallContext;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;
import jvx.rad.type.bean.Bean;

/**
 * Starts the desktop program where it stands after its login passed the licence gate, as far as the
 * Marketplace needs it: the repository's <code>zone/</code> with a user in a small SQLite database of the
 * framework's security manager, {@link VisionX} started by its launcher with the connection of that user
 * (the session property that {@link Session}'s constructor sets after its licence check: the store's URL),
 * its application list and application panel; the VisionX zone names the URL of the store that a test
 * started. The rest of VisionX's model after login needs the repository database: with a repository in
 * PostgreSQL instead of the SQLite users, the whole model starts. Test scope only.
 */
final class VisionXAfterLogin
{
	/** the JDBC URL of the PostgreSQL administrator (<code>PGHOST</code>, <code>PGPORT</code>). */
	static final String ADMIN_URL = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/postgres";
	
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
		// Passes no store URL and no repository, so the zone's own config keeps its URL and the
		// user comes from the SQLite table.
		this(null, null, pFeatures);
	}
	
	/**
	 * Starts the program with the URL of a store and logs a user in; with a repository, the program's
	 * whole model after login runs on a VisionX repository in PostgreSQL (<code>PGHOST</code>...), as the
	 * setup creates it, whose administrator's data source is that server, as the launcher adds it.
	 * 
	 * @param pStoreUrl the URL of the store, or <code>null</code> for the zone's
	 * @param pRepository the name (user, database and password) of the repository to create, or
	 *                    <code>null</code> for the users of a small SQLite database
	 * @param pFeatures the licensed features
	 * @throws Throwable if the start fails
	 */
	VisionXAfterLogin(String pStoreUrl, String pRepository, ProductFeature... pFeatures) throws Throwable
	{
		// The zone comes first because the steps below resolve files inside it, and the licence is
		// set before connect logs in.
		zone = GatePassed.installZone();
		GatePassed.license(pFeatures);
		
		// The URL is written into apps/visionx/config.xml in place, before the launcher reads the
		// configuration at startup.
		if (pStoreUrl != null)
		{
			File config = zone.resolve("apps/visionx/config.xml").toFile();
			
			XmlNode node = XmlWorker.readNode(config);
			node.setNode("/application/store/url", pStoreUrl);
			XmlWorker.writeNode(config, node);
		}
		
		if (pRepository == null)
		{
			// The database file lies in the zone; the SQLite driver creates it on the first
			// connection if it is missing.
			String url = "jdbc:sqlite:" + zone.resolve("users.db");
			
			try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement())
			{
				// The table is created without a guard, so the zone must not already hold a
				// users.db with a USERS table; otherwise execute throws and the constructor fails.
				stmt.execute("create table USERS (ID integer primary key, USERNAME varchar(100), PASSWORD varchar(100))");
				
				try (PreparedStatement insert = con.prepareStatement("insert into USERS (USERNAME, PASSWORD) values (?, ?)"))
				{
					insert.setString(1, "admin");
					// The password is encrypted with the visionx zone's configuration, so the
					// login below with "admin" matches this row.
					insert.setString(2, AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "admin"));
					insert.executeUpdate();
				}
			}
			
			// The SQLite URL needs no user or password, hence the two nulls.
			GatePassed.useDatabase(url, null, null);
		}
		else
		{
			// The repository name serves as both user and password; element 0 of the result is the
			// JDBC URL and element 1 the user, and both are used for the tables and the data
			// source below.
			String[] urlAndUser = Database.createSchemaAndAdminUser(ADMIN_URL, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), pRepository, pRepository);
			Database.createVisionXAnsi(urlAndUser[0], urlAndUser[1], pRepository);
			
			GatePassed.useDatabase(urlAndUser[0], urlAndUser[1], pRepository);
		}
		
		// The property outlives nothing: close replaces all system properties with the copy taken
		// at construction.
		System.setProperty("visionx.run.clientOnly", "true");
		
		// admin/admin matches the row written above; in the repository case the user comes from
		// the repository setup.
		connection = GatePassed.connect("admin", "admin");
		
		// Only with a repository is a data source named VisionX added through the logged-in
		// connection. It points at the PostgreSQL administrator URL with the PGUSER and PGPASSWORD
		// credentials and has VISIONX set to Y.
		if (pRepository != null)
		{
			Bean server = new Bean();
			server.put("NAME", "VisionX");
			server.put("URL", ADMIN_URL);
			server.put("USERNAME", System.getenv("PGUSER"));
			server.put("PASSWORD", System.getenv("PGPASSWORD"));
			server.put("VISIONX", "Y");
			
			connection.call("adminDataSources", "insert", server);
		}
		
		// The server runs in this JVM, so the session behind the connection is found by its
		// connection id.
		ISession session = Server.getInstance().getSessionManager().get(connection.getConnectionId());
		
		// The reflective call runs inside a CallContext of that session. The finally block
		// releases it even when the method throws, so no context is left behind on this thread.
		CallContext call = new CallContext(session, null, "startLicenseObserver");
		
		try
		{
			// session.get(null) must yield a Session instance, because the method is looked up as
			// declared on Session.class.
			invoke(session.get(null), Session.class, "startLicenseObserver");
		}
		finally
		{
			call.release();
		}
		
		// the session's properties come with the next call
		connection.callAction("getLicenseInformation");
		
		// invokeAndWait blocks until the launcher is up. An exception inside is wrapped as
		// IllegalStateException and reaches the caller inside an InvocationTargetException.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher = new SwingApplication();
				// close disposes this launcher, so it is told not to exit the JVM on dispose.
				launcher.setSystemExitOnDispose(false);
				launcher.startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				
				// The launcher was started with VisionX's class name, so its application is a
				// VisionX and the cast holds.
				visionX = (VisionX)launcher.getApplication();
				visionX.setConnection(connection);
				visionX.getDataSource().open();
				
				// The SQLite setup has no repository tables, so it only gets the applications data
				// book; the repository setup runs the whole model.
				if (pRepository == null)
				{
					visionX.createApplicationsDataBook();
				}
				else
				{
					visionX.initializeModel();
				}
				
				// buildApplicationPanel runs after the model exists, reached by reflection because
				// it is declared on VisionX and may not be public.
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
		// getDeclaredMethod finds only methods declared on pClass itself, not inherited ones; a
		// wrong class gives NoSuchMethodException. Exceptions thrown by the method arrive wrapped
		// in InvocationTargetException.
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
			// Pending tasks of the program finish before the launcher is disposed on the event
			// thread.
			GatePassed.waitForTasks(visionX);
			
			// launcher stays null when the constructor failed before startup; restoring still runs
			// in the finally block.
			if (launcher != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher.dispose();
					launcher.getResource().dispose();
				});
			}
		}
		finally
		{
			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// The whole property set is replaced by the clone, which drops visionx.run.clientOnly
			// and anything else set since construction.
			System.setProperties(properties);
			
			if (lookAndFeel != null)
			{
				// The previous look and feel is set again only if one was active at construction.
				UIManager.setLookAndFeel(lookAndFeel);
			}
			
			GatePassed.restore();
		}
	}
	
}	// VisionXAfterLogin
