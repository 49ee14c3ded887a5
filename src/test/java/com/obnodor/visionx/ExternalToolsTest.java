/*
 * Checks two ways of working on applications with outside tools, against a PostgreSQL repository
 * built once for the class. setUp creates a fresh database with two applications, each holding an
 * Orders work screen, and tearDown drops everything again. testExternalChanges edits a server
 * source on disk and applies the changes over the admin connection. It then reopens the
 * application and calls the new method. testEPlugImport starts the desktop client against a local
 * E-Plug peer and checks the projects that peer receives. A second peer with a lower version must
 * be refused.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.eplug.EPlugPeer;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.net.ProtocolException;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Tests the work on an application with external tools, as VisionX's client does it: "Show in
 * filesystem" asks <code>resourceAccess.getApplicationDirectory</code> for the folder of an application,
 * where a tool edits a source, and "Apply external changes" (<code>EmbeddedApplication.doApplyExternalChanges</code>)
 * renews the application and reopens its connection, so the next screen runs the edited code; "Import in
 * Eclipse" hands the folder to the E-Plug. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>;
 * skipped without them.
 */
public class ExternalToolsTest
{
	/** the repository database. */
	private static final String DATABASE = "j5_tools";
	
	/** the applications. */
	private static final String[] APPS = {"j5toolsa", "j5toolsb"};
	
	/** the configuration directory. */
	private static Path home;
	
	/** the JDBC URL of the database server, without database. */
	private static String server;
	
	/**
	 * Creates the repository and two applications with a work screen each.
	 * 
	 * @throws Exception if the repository or the applications can't be created
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// server is only set once this assumption passes, and tearDown relies on that.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// Ends with a slash so a database name can be appended; the port defaults to 5432 when
		// PGPORT is unset.
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// with (force) drops the database even while connections to it are open, so each run
		// starts from an empty one.
		execute("drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		// home is read after this call, from the Configuration.basedir property it leaves set.
		NewApplicationTest.setUp();
		home = new File(System.getProperty("Configuration.basedir")).toPath();
		
		for (String app : APPS)
		{
			// Both applications use the same database as the repository.
			NewApplicationTest.createApplication(app, server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			NewApplicationTest.addWorkScreen(app, "OrdersWorkScreen");
		}
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		// The repository schema is created before GatePassed is pointed at the database.
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// null when setUp was skipped, so a skipped run drops nothing.
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			execute("drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * The folders of two applications are shown, a tool edits the server class of a screen in each,
	 * and after "Apply external changes" the screen of the reopened application runs the edited code.
	 * The folder of an application that doesn't exist can't be shown.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testExternalChanges() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			for (String app : APPS)
			{
				// the application runs, as VisionX started it
				MasterConnection application = open(app);
				
				try
				{
					// The screen is opened once before the edit, so the application has loaded the
					// old code.
					SubConnection screen = application.createSubConnection("com.example." + app + ".screens.Orders");
					screen.open();
					screen.close();
					
					File folder = new File((String)con.call("resourceAccess", "getApplicationDirectory", app));
					
					// Canonical files make the comparison independent of relative paths and links.
					assertEquals(home.resolve("apps/" + app).toFile().getCanonicalFile(), folder.getCanonicalFile());
					assertTrue(new File(folder, "config.xml").isFile());
					
					// the tool edits the server class of the screen
					Path source = folder.toPath().resolve("src.server/com/example/" + app + "/screens/Orders.java");
					String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
					// Inserts getGreeting right after the class header. If the text "extends
					// Session {" doesn't appear in the source, nothing changes and the later
					// callAction fails.
					Files.write(source, text.replace("extends Session {", "extends Session {\n\tpublic String getGreeting()\n\t{\n\t\treturn \"Hello " 
					                                                     + app + "\";\n\t}\n").getBytes(StandardCharsets.UTF_8));
					// saved a second after the build, which the file system's whole seconds may not tell apart
					Files.setLastModifiedTime(source, FileTime.fromMillis(System.currentTimeMillis() + 1000));
					
					// Apply external changes
					con.call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess"}, 
							 new String[] {"clearMetaDataCache", "renewApplication", "applyExternalChanges"}, 
							 new Object[][] {new Object[] {app}, new Object[] {app}, new Object[] {app}});
				}
				finally
				{
					// The connection opened before the edit is closed; the reopened one must pick
					// up the renewed application.
					application.close();
				}
				
				application = open(app);
				
				try
				{
					SubConnection screen = application.createSubConnection("com.example." + app + ".screens.Orders");
					screen.open();
					
					// The greeting can only come from the method the tool added, so this shows the
					// edited code runs.
					assertEquals("Hello " + app, screen.callAction("getGreeting"));
				}
				finally
				{
					application.close();
				}
			}
			
			// An unknown application gives an error with this exact message instead of a folder.
			Throwable error = assertThrows(Throwable.class, () -> con.call("resourceAccess", "getApplicationDirectory", "j5nosuch"));
			assertEquals("Invalid application (configuration)!", error.getMessage());
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The "Import in Eclipse" button of two applications (<code>VisionX.doEPlugImport</code>) asks the
	 * E-Plug, which the client's <code>EPlugConnector</code> found at its login, to import the folder of
	 * each application; a plug-in older than version 3 is refused. The E-Plug is the stand-in
	 * {@link EPlugPeer}. Needs a display; skipped without it.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEPlugImport() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Grants the E-Plug feature for this test only; the finally block goes back to Development
		// alone.
		GatePassed.license(ProductFeature.Development, ProductFeature.EPlug);
		
		Properties props = (Properties)System.getProperties().clone();
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
		
		// Each ServerSocket on port 0 gets a free port from the system and is closed at once, so
		// the peer and the program can bind those ports.
		int[] ports = new int[2];
		
		for (int i = 0; i < ports.length; i++)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				ports[i] = socket.getLocalPort();
			}
		}
		
		// The program reads both ports from these properties, so they must be set before it
		// starts.
		System.setProperty("EPlugPort", String.valueOf(ports[0]));
		System.setProperty("VisionXPort", String.valueOf(ports[1]));
		
		// The peer reports version "3.1", which passes the check of at least 3.0.
		EPlugPeer peer = new EPlugPeer(ports[0], "3.1");
		peer.start();
		
		SwingApplication[] launcher = new SwingApplication[1];
		
		try
		{
			// the program's client, without embedded database and server
			System.setProperty("visionx.run.clientOnly", "true");
			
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
					throw new RuntimeException(th);
				}
			});
			
			VisionX visionX = (VisionX)launcher[0].getApplication();
			// Set before the login, which the next line runs on the event thread.
			visionX.setUseLoginThread(false);
			
			SwingUtilities.invokeAndWait(() -> visionX.loginImmediate("admin", "admin"));
			
			// The connector must have found the peer during login, or no import can reach it.
			assertNotNull(visionX.getEPlugConnector(), "E-Plug not found");
			
			for (String app : APPS)
			{
				SwingUtilities.invokeAndWait(() -> 
				{
					try
					{
						// The action event carries the application's name as its last argument.
						visionX.doEPlugImport(new UIActionEvent(visionX, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, app));
					}
					catch (Throwable th)
					{
						throw new RuntimeException(th);
					}
				});
			}
			
			// Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as both
			// projects have arrived.
			for (int i = 0; i < 100 && peer.getImportedProjects().size() < APPS.length; i++)
			{
				Thread.sleep(100);
			}
			
			List<File> imported = new ArrayList<File>();
			
			for (String folder : peer.getImportedProjects())
			{
				imported.add(new File(folder).getCanonicalFile());
			}
			
			// each import is sent from a thread of its own, so the projects arrive in any order
			assertEquals(new HashSet<File>(Arrays.asList(home.resolve("apps/" + APPS[0]).toFile().getCanonicalFile(), 
			                                             home.resolve("apps/" + APPS[1]).toFile().getCanonicalFile())), 
					     new HashSet<File>(imported));
			// The set hides duplicates, so the size check shows each project arrived exactly once.
			assertEquals(APPS.length, imported.size());
			
			// an old plug-in
			visionX.getEPlugConnector().stop();
			peer.stop();
			
			try (ServerSocket socket = new ServerSocket(0))
			{
				ports[0] = socket.getLocalPort();
			}
			
			System.setProperty("EPlugPort", String.valueOf(ports[0]));
			
			peer = new EPlugPeer(ports[0], "2.0");
			peer.start();
			
			// A new connector is built directly, so its start is what must fail on the old
			// version.
			EPlugConnector connector = new EPlugConnector(visionX);
			
			try
			{
				assertEquals("Eclipse Plugin (2.0) is not compatible (>= 3.0). Please update to latest version!", 
						     assertThrows(ProtocolException.class, connector::start).getMessage());
			}
			finally
			{
				// Stopped even when the assertion fails, so the connector doesn't stay open past
				// the test.
				connector.stop();
			}
		}
		finally
		{
			// This stops the last peer started, whichever version that is.
			peer.stop();
			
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
			System.setProperties(props);
			
			if (laf != null)
			{
				UIManager.setLookAndFeel(laf);
			}
			
			GatePassed.license(ProductFeature.Development);
		}
	}
	
	/**
	 * Opens the connection of an application that VisionX starts, logged in by VisionX.
	 * 
	 * @param pApplication the application
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	private static MasterConnection open(String pApplication) throws Throwable
	{
		MasterConnection application = new MasterConnection(new DirectServerConnection());
		application.setApplicationName(pApplication);
		application.setAliveInterval(-1);
		// Set before open, so the property goes along with the login.
		application.setProperty("client.visionx.applogin", Boolean.TRUE.toString());
		application.open();
		
		return application;
	}
	
	/**
	 * Executes statements as the database administrator.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if a statement fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		// Connects to the postgres maintenance database, because PostgreSQL can't drop the
		// database a session is connected to.
		DBAccess dba = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// The statements run in order, and the first failure stops the rest; the connection is
			// still closed afterwards.
			for (String statement : pStatements)
			{
				dba.executeStatement(statement);
			}
		}
		finally
		{
			dba.close();
		}
	}
	
}	// ExternalToolsTest
