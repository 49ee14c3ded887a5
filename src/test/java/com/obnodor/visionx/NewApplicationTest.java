/*
 * Tests how VisionX manages applications by calling the storages of one session, shared by all
 * tests, much as the wizards do. setUp installs the zone, sets the compiler property and keeps the
 * session and home in static fields. createApplication and addWorkScreen replay the wizards' steps
 * and feed every test. The storages keep their state across tests, so each test uses its own i11
 * application names. tearDown clears the property and calls GatePassed.restore.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractDBSecurityManager;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.ErrorStorage;
import com.obnodor.visionx.persist.LifeCycleObjectStorage;
import com.obnodor.visionx.persist.WorkScreenStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.event.type.IDeletedListener;
import com.obnodor.visionx.server.object.Database;
import com.obnodor.visionx.server.object.ResourceAccess;

import jvx.rad.genui.UIComponent;
import jvx.rad.model.condition.Equals;
import jvx.rad.persist.DataSourceException;
import jvx.rad.remote.SubConnection;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the applications of the installation zone behind the licence gate, with the storages as the
 * program's {@link Session} creates them: a new application as <code>NewApplicationWizard</code> makes it,
 * work screens added, renamed and deleted, the update of an application and its
 * deletion.
 */
public class NewApplicationTest
{
	/** the session of the VisionX user. */
	static Session session;
	
	/** the configuration directory. */
	private static Path home;
	
	/**
	 * Installs the zone and starts where the program stands after the licence checks passed.
	 * 
	 * @throws Exception if the zone can't be installed
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// Tests resolve application folders and config files against this directory.
		home = GatePassed.installZone();
		GatePassed.license(ProductFeature.Development);
		
		// the applications compile against the class path of the test, as the README's start sets it
		System.setProperty("visionx.compiler.classpath", "true");
		
		// This is the single session whose storages every test and helper below uses.
		session = GatePassed.session();
		
		// the licence check of the work screen list passed
		GatePassed.set(session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
	}
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterAll
	public static void tearDown()
	{
		// The property set in setUp is cleared so later test classes don't compile against the
		// test class path.
		System.clearProperty("visionx.compiler.classpath");
		
		GatePassed.restore();
	}
	
	/**
	 * Creates a bean from names and values.
	 * 
	 * @param pNamesAndValues the names and values, in pairs
	 * @return the bean
	 */
	private static IBean bean(Object... pNamesAndValues)
	{
		// Arguments are read in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name; bean("NAME", "x", "TYPE", "A") gives
		// NAME=x and TYPE=A.
		Bean bean = new Bean();
		
		for (int i = 0; i < pNamesAndValues.length; i += 2)
		{
			bean.put((String)pNamesAndValues[i], pNamesAndValues[i + 1]);
		}
		
		return bean;
	}
	
	/**
	 * Runs the tasks of <code>NewApplicationWizard.finishWizard</code> that make an application: the
	 * application, its application and session life-cycle objects, its data source and the notification.
	 * 
	 * @param pName the application name
	 * @param pUrl the JDBC URL of the application's database
	 * @param pUser the database user
	 * @param pPassword the password
	 * @throws Exception if the application can't be created
	 */
	public static void createApplication(String pName, String pUrl, String pUser, String pPassword) throws Exception
	{
		// The package is derived from the name, e.g. "shop" gives com.example.shop, and the LCO
		// class names below build on it.
		session.getApplications().insert(bean("NAME", pName, "TITLE", "Application " + pName, "PACKAGE", "com.example." + pName));
		
		LifeCycleObjectStorage lcos = session.getLifeCycleObjects();
		lcos.insert(bean("APPL_ID", pName, "NAME", "Application", "CLASSNAME", "com.example." + pName + ".Application", "TYPE", "A"));
		// The Session LCO extends the Application LCO, and testNewApplications later finds its
		// class as the mastersession in config.xml.
		lcos.insert(bean("APPL_ID", pName, "NAME", "Session", "CLASSNAME", "com.example." + pName + ".Session", 
				         "SUPERCLASS", "com.example." + pName + ".Application", "TYPE", "S"));
		
		// as Session creates the storage of the data sources
		DataSourceStorage dataSources = new DataSourceStorage();
		// The storage is opened with security enabled before the insert; SECURITYMANAGER "Y" is
		// what makes the application's security manager use this data source.
		dataSources.setSecurityEnabled(true);
		dataSources.open();
		dataSources.insert(bean("APPL_ID", pName, "NAME", "default", "URL", pUrl, "USERNAME", pUser, "PASSWORD", pPassword, 
				                "SECURITYMANAGER", "Y"));
		
		session.getResourceAccess().newApplication(pName);
	}
	
	/**
	 * Makes an application whose data source is not used.
	 * 
	 * @param pName the application name
	 * @throws Exception if the application can't be created
	 */
	public static void createApplication(String pName) throws Exception
	{
		createApplication(pName, "jdbc:postgresql://127.0.0.1:5432/" + pName, pName, pName);
	}
	
	/**
	 * Adds a work screen and its life-cycle object, as <code>NewWorkScreenWizard</code> does.
	 * 
	 * @param pApplication the application
	 * @param pName the simple class name of the screen, ending with <code>WorkScreen</code>
	 * @throws Exception if the screen can't be added
	 */
	public static void addWorkScreen(String pApplication, String pName) throws Exception
	{
		// For application "shop" and "ItemsWorkScreen", the screen class is
		// com.example.shop.screens.ItemsWorkScreen and the LCO is Items with class
		// com.example.shop.screens.Items and type W; replace drops every "WorkScreen" in the
		// string.
		String className = "com.example." + pApplication + ".screens." + pName;
		
		session.getWorkScreens().insert(bean("APPL_ID", pApplication, "NAME", pName, "CLASSNAME", className));
		session.getLifeCycleObjects().insert(bean("APPL_ID", pApplication, "NAME", pName.replace("WorkScreen", ""), 
				                                  "CLASSNAME", className.replace("WorkScreen", ""), "TYPE", "W"));
	}
	
	/**
	 * Two new applications are listed (VisionX itself not), each found by its id, and their sources
	 * compile; an application without a name is refused.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testNewApplications() throws Exception
	{
		createApplication("i11first");
		createApplication("i11second");
		
		ApplicationStorage applications = session.getApplications();
		
		List<Object> ids = new ArrayList<Object>();
		
		// Every application row is fetched with no condition and no sort.
		for (IBean application : applications.fetchBean(null, null, 0, -1))
		{
			ids.add(application.get("ID"));
		}
		
		// containsAll is used rather than equality, since other tests' applications may be listed
		// in the shared session too.
		assertTrue(ids.containsAll(Arrays.asList("i11first", "i11second")), ids.toString());
		assertFalse(ids.contains("visionx"));
		
		for (String app : new String[] {"i11first", "i11second"})
		{
			// The ID of an application equals the NAME given when it was inserted.
			assertEquals("Application " + app, applications.fetchBean(new Equals("ID", app)).get("TITLE"));
			
			String config = new String(Files.readAllBytes(home.resolve("apps/" + app + "/config.xml")), StandardCharsets.UTF_8);
			assertTrue(config.contains("<mastersession>com.example." + app + ".Session</mastersession>"), config);
			assertTrue(config.contains("<class>com.obnodor.rad.server.security.DBSecurityManager</class>"), config);
			
			// the security manager of the application logs in with the data source "default"
			assertEquals("jdbc:postgresql://127.0.0.1:5432/" + app, 
					     AbstractDBSecurityManager.getCredentials(Configuration.getApplicationZone(app).getConfig()).getUrl());
			
			AppManager manager = AppManager.getInstance(app);
			// The build must report no errors and produce Session.class, which shows the generated
			// sources compile.
			manager.build(true);
			
			assertFalse(manager.hasErrors());
			assertTrue(new File(manager.getServerClassDir(), "com/example/" + app + "/Session.class").exists());
		}
		
		// An insert without NAME is refused, and the storage's message arrives as the cause of the
		// DataSourceException.
		DataSourceException error = assertThrows(DataSourceException.class, () -> applications.insert(bean("TITLE", "Nameless")));
		assertEquals("The application name is missing!", error.getCause().getMessage());
		
		for (String app : new String[] {"i11first", "i11second"})
		{
			// Both applications are deleted again so the shared session doesn't keep them.
			applications.delete(applications.fetchBean(new Equals("ID", app)));
		}
	}
	
	/**
	 * A work screen of each of two applications is compiled and listed, renamed and deleted.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testWorkScreens() throws Exception
	{
		WorkScreenStorage workScreens = session.getWorkScreens();
		
		for (String app : new String[] {"i11orders", "i11stock"})
		{
			createApplication(app);
			addWorkScreen(app, "ItemsWorkScreen");
			
			// Only this application's screens are fetched, so exactly one is expected.
			List<IBean> screens = workScreens.fetchBean(new Equals("APPL_ID", app), null, 0, -1);
			
			assertEquals(1, screens.size());
			assertEquals("com.example." + app + ".screens.ItemsWorkScreen", screens.get(0).get("CLASSNAME"));
			// The insert gave no SUPERCLASS, so the storage filled in DataSourceWorkScreen.
			assertEquals(DataSourceWorkScreen.class.getName(), screens.get(0).get("SUPERCLASS"));
			
			// SUPERCLASS and INTERFACES are copied from the fetched row so only the name and class
			// change.
			IBean renamed = bean("APPL_ID", app, "NAME", "ArticlesWorkScreen", "CLASSNAME", "com.example." + app + ".screens.ArticlesWorkScreen", 
					             "SUPERCLASS", screens.get(0).get("SUPERCLASS"), "INTERFACES", screens.get(0).get("INTERFACES"));
			workScreens.update(screens.get(0), renamed);
			
			screens = workScreens.fetchBean(new Equals("APPL_ID", app), null, 0, -1);
			
			assertEquals(1, screens.size());
			assertEquals("com.example." + app + ".screens.ArticlesWorkScreen", screens.get(0).get("CLASSNAME"));
			
			workScreens.delete(screens.get(0));
			
			assertEquals(0, workScreens.fetchBean(new Equals("APPL_ID", app), null, 0, -1).size());
			// The renamed source must be gone after the delete, which checks both that the rename
			// moved the file and that the delete removed it.
			assertFalse(home.resolve("apps/" + app + "/src.client/com/example/" + app + "/screens/ArticlesWorkScreen.java").toFile().exists());
		}
	}
	
	/**
	 * The calls of the update page run on an application: its compile errors are listed with their log,
	 * the forced update leaves the application to be built again, and then it builds without errors.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testUpdateApplication() throws Exception
	{
		createApplication("i11update");
		addWorkScreen("i11update", "BrokenWorkScreen");
		
		File source = home.resolve("apps/i11update/src.client/com/example/i11update/screens/BrokenWorkScreen.java").toFile();
		String text = new String(FileUtil.getContent(source), StandardCharsets.UTF_8);
		
		// An unresolved variable yields exactly one compile error; this relies on the generated
		// source containing "setLayout(borderLayout1);".
		FileUtil.save(source, text.replace("setLayout(borderLayout1);", "setLayout(borderLayout2);").getBytes(StandardCharsets.UTF_8));
		
		AppManager.getInstance("i11update").build(true);
		
		ErrorStorage errors = session.getErrors();
		ResourceAccess resources = session.getResourceAccess();
		
		List<IBean> problems = errors.fetchBean(new Equals("APPL_ID", "i11update"), null, 0, -1);
		
		assertEquals(1, problems.size());
		assertEquals("borderLayout2 cannot be resolved to a variable", problems.get(0).get("MESSAGE"));
		// While the application has errors, a recompile file is reported.
		assertNotNull(resources.getRecompileFile("i11update"));
		
		// The original source is restored before the forced update, so the next build can succeed.
		FileUtil.save(source, text.getBytes(StandardCharsets.UTF_8));
		
		// forceStrictUpdate gives false here and clears the listed errors of the application.
		assertFalse(resources.forceStrictUpdate("i11update"));
		assertEquals(0, errors.fetchBean(new Equals("APPL_ID", "i11update"), null, 0, -1).size());
		
		// After a build without the flag, there are no errors and no recompile file.
		AppManager.getInstance("i11update").build(false);
		
		assertFalse(AppManager.getInstance("i11update").hasErrors());
		assertNull(resources.getRecompileFile("i11update"));
	}
	
	/**
	 * Deleting an application removes its folder and its entry, and tells the listeners of deleted
	 * applications.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDeleteApplication() throws Exception
	{
		createApplication("i11delete");
		
		List<String> deleted = new ArrayList<String>();
		// The method reference collects every name the event hands to the listener.
		IDeletedListener listener = deleted::add;
		
		AppManager.eventDeleted().addListener(listener);
		
		try
		{
			ApplicationStorage applications = session.getApplications();
			applications.delete(applications.fetchBean(new Equals("ID", "i11delete")));
			
			assertFalse(home.resolve("apps/i11delete").toFile().exists());
			assertNull(applications.fetchBean(new Equals("ID", "i11delete")));
			assertEquals(Arrays.asList("i11delete"), deleted);
		}
		finally
		{
			// The listener is removed in finally so the static event doesn't keep it for later
			// tests.
			AppManager.eventDeleted().removeListener(listener);
		}
	}
	
	/**
	 * The administrator logs in to VisionX and the application list shows two new applications;
	 * the button of one starts it in an <code>EmbeddedApplication</code> inside the program, whose
	 * authenticator logs the VisionX user in without the application's login, so its work screen opens
	 * at once, with the screen's server class as life-cycle object. The application's own login still
	 * refuses a wrong password and lets the application's user in through the application's security
	 * manager (data source <code>default</code>). The VisionX repository is created in a new database. Runs
	 * against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and
	 * <code>PGPASSWORD</code> and needs a display; skipped without them.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testApplicationRuns() throws Throwable
	{
		// The test is skipped unless all three PostgreSQL variables are set.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The port defaults to 5432 when PGPORT is unset; the URL ends with "/" so database names
		// can be appended.
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		String url = server + "i11b_run";
		
		DBAccess admin = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		admin.open();
		// WITH (FORCE) drops the database even with open connections, so every run starts from a
		// fresh one.
		admin.executeStatement("DROP DATABASE IF EXISTS i11b_run WITH (FORCE)");
		admin.executeStatement("CREATE DATABASE i11b_run");
		
		// The system properties and look and feel are saved because starting VisionX changes them;
		// finally restores both.
		Properties props = (Properties)System.getProperties().clone();
		String laf = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
		
		// A one-element array lets the lambda on the event thread hand the application back.
		SwingApplication[] launcher = new SwingApplication[1];
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		try
		{
			// The VisionX repository is created in the new database before GatePassed is switched
			// to it.
			Database.createVisionXAnsi(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			GatePassed.useDatabase(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			// the users of the application, in their own schema
			dba.open();
			dba.executeStatement("CREATE SCHEMA i11b_app");
			dba.executeStatement("CREATE TABLE i11b_app.users (username VARCHAR(100), password VARCHAR(200))");
			dba.executeStatement("CREATE TABLE i11b_app.v_accessrules (username VARCHAR(100), lifecyclename VARCHAR(200))");
			
			// currentSchema lets the application's security manager find users and v_accessrules
			// in i11b_app without a qualifier.
			createApplication("i11brun", url + "?currentSchema=i11b_app", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			createApplication("i11bother");
			addWorkScreen("i11brun", "OrdersWorkScreen");
			
			// The password is stored encrypted with the application's own config, so the
			// application's login can match it.
			dba.executeStatement("INSERT INTO i11b_app.users VALUES (?, ?)", "anna", 
					             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("i11brun").getConfig(), "secret"));
			// The access rule grants anna the Orders LCO.
			dba.executeStatement("INSERT INTO i11b_app.v_accessrules VALUES (?, ?)", "anna", "com.example.i11brun.screens.Orders");
			
			// the program's client, without embedded database and server
			System.setProperty("visionx.run.clientOnly", "true");
			
			// Swing startup runs on the event thread; checked throwables are wrapped so
			// invokeAndWait can pass them on.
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
			// Without the login thread, the login is done when invokeAndWait returns, so
			// isConnected can be checked right away.
			visionX.setUseLoginThread(false);
			
			SwingUtilities.invokeAndWait(() -> visionX.loginImmediate("admin", "admin"));
			
			assertTrue(visionX.isConnected());
			
			// the application list is laid out after the login
			JButton[] start = new JButton[2];
			
			// The buttons are polled up to 100 times at 100 ms, about ten seconds, and each search
			// runs on the event thread.
			for (int i = 0; i < 100 && (start[0] == null || start[1] == null); i++)
			{
				Thread.sleep(100);
				
				SwingUtilities.invokeAndWait(() -> 
				{
					start[0] = findButton(launcher[0].getResource(), "i11brun");
					start[1] = findButton(launcher[0].getResource(), "i11bother");
				});
			}
			
			assertNotNull(start[0], "application not listed");
			assertNotNull(start[1], "second application not listed");
			
			// Slots filled on the event thread: 0 the wrong-password message, 1 the LCO name, 2
			// connection open and screen showing inside the window, 3 logged in by VisionX without
			// the login, 4 the user name.
			Object[] result = new Object[5];
			
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					start[0].doClick();
					
					ProjX application = (ProjX)visionX.getCurrentApplication().getApplication();
					
					// logged in by VisionX, the login not shown
					result[3] = Boolean.valueOf(visionX.getCurrentApplication().isVisionXLogin() && !application.getLogin().isVisible());
					
					DataSourceWorkScreen screen = (DataSourceWorkScreen)application.openWorkScreen("com.example.i11brun.screens.OrdersWorkScreen");
					
					result[1] = ((SubConnection)screen.getConnection()).getLifeCycleName();
					result[2] = Boolean.valueOf(screen.getConnection().isOpen() 
							                    && SwingUtilities.isDescendingFrom((Component)((UIComponent)screen).getResource(), launcher[0].getResource())
							                    && ((Component)((UIComponent)screen).getResource()).isShowing());
					
					result[0] = assertThrows(SecurityException.class, () -> application.login("anna", "wrong")).getMessage();
					
					application.login("anna", "secret");
					
					result[4] = application.getUserName();
				}
				catch (Throwable th)
				{
					// Any throwable goes into slot 1, so the assertion on the LCO name fails and
					// shows it.
					result[1] = th;
				}
			});
			
			assertEquals(Boolean.TRUE, result[3]);
			assertEquals("com.example.i11brun.screens.Orders", result[1]);
			assertEquals(Boolean.TRUE, result[2]);
			assertEquals("Invalid password for 'anna'!", result[0]);
			assertEquals("anna", result[4]);
		}
		finally
		{
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					// Both the application and its window are disposed on the event thread.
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
			
			dba.close();
			// The test database is dropped once the connection to it is closed.
			admin.executeStatement("DROP DATABASE IF EXISTS i11b_run WITH (FORCE)");
			admin.close();
		}
	}
	
	/**
	 * Finds the showing button with an action command in a window.
	 * 
	 * @param pContainer the window or a container of it
	 * @param pCommand the action command
	 * @return the button or <code>null</code>
	 */
	static JButton findButton(Container pContainer, String pCommand)
	{
		// The search is depth-first and returns the first showing JButton whose action command
		// matches. A button that doesn't match is searched like any other container.
		for (Component component : pContainer.getComponents())
		{
			if (component instanceof JButton && pCommand.equals(((JButton)component).getActionCommand()) && component.isShowing())
			{
				return (JButton)component;
			}
			else if (component instanceof Container)
			{
				JButton button = findButton((Container)component, pCommand);
				
				if (button != null)
				{
					return button;
				}
			}
		}
		
		return null;
	}
}
