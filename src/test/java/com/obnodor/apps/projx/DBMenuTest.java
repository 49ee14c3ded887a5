/*
 * Builds a PostgreSQL database of users, roles, work screens and the views v_userroles and
 * v_accessrules, and two application configurations pointing at it: one through DataSourceStorage,
 * and one written by hand whose access rules name a view that is never created. The tests log in
 * over a direct master connection, through the ProjX application handler and through the REST
 * startup of an embedded Tomcat, and compare roles, menus and which sub connections open. setUp
 * must run first, since every test uses its password hashes and the configuration directory
 * property; tearDown drops the database and restores that property.
 */
package com.obnodor.apps.projx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnodor.apps.services.app.ApplicationHandler;
import com.obnodor.apps.services.imp.ScreenDataImportImpl;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.ApplicationAdapter;
import com.obnodor.rad.server.http.rest.ServerServlet;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.persist.DataSourceStorage;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.type.bean.Bean;
import jvx.rad.ui.menu.IMenuItem;

/**
 * Tests the DB-driven menu and access control of a generated application whose configuration
 * {@link DataSourceStorage} wrote (the data source "default" as the database of the
 * <code>DBSecurityManager</code>, <code>DBWorkScreenAccess</code> as its access controller): the
 * users log in with the passwords of the table <code>USERS</code>, get the work screens and roles of
 * their roles over a connection, in the {@link ProjX} menu and from the REST startup, and open the
 * screens their roles allow. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and
 * <code>PGDATABASE</code> in the database <code>i16_menu</code>; skipped without them.
 */
public class DBMenuTest
{
	/** the application name. */
	private static final String APP = "i16menu";
	
	/** the application without access rules. */
	private static final String APP_NORULES = "i16norules";
	
	/** the database of the application. */
	private static final String DATABASE = "i16_menu";
	
	/** the JDBC URL of the administrator. */
	private static String adminUrl;
	
	/** the JDBC URL of the application database. */
	private static String url;
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Creates the application database with two users and their roles, and the configuration of
	 * the application through {@link DataSourceStorage}.
	 * 
	 * @throws Exception if the database or the configuration fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// Without host, user and password every test of the class is skipped, and url stays null,
		// which tearDown checks.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// The server URL ends in a slash so that either the administration database or the
		// application database can be appended.
		String sServer = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		adminUrl = sServer + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		DBAccess dba = DBAccess.getDBAccess(adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// WITH (FORCE) ends sessions still connected to a database left from an earlier run,
			// which would otherwise block the drop.
			dba.executeStatement("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
			dba.executeStatement("CREATE DATABASE " + DATABASE);
		}
		finally
		{
			dba.close();
		}
		
		url = sServer + DATABASE;
		
		Path baseDir = Files.createTempDirectory("rad");
		
		// The old value is kept so tearDown can put it back, since the property is global to the
		// JVM.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// Runs after the property is set, so configuration already loaded from another directory
		// is dropped and the next lookup starts from the temporary one.
		Configuration.cleanup();
		
		// The main application starts with no security or data source settings; the storage insert
		// below adds them to this same file.
		File fiConfig = writeConfig(baseDir, APP, "");
		
		DataSourceStorage storage = new DataSourceStorage();
		storage.setConfigFile(fiConfig);
		storage.open();
		
		Bean bean = new Bean();
		// APPL_ID carries the absolute path of the configuration file, which ties the stored data
		// source to that file.
		bean.put("APPL_ID", fiConfig.getAbsolutePath());
		bean.put("NAME", "default");
		bean.put("URL", url);
		bean.put("USERNAME", System.getenv("PGUSER"));
		bean.put("PASSWORD", System.getenv("PGPASSWORD"));
		// Per the class description, Y makes this data source the database of the
		// DBSecurityManager.
		bean.put("SECURITYMANAGER", "Y");
		
		storage.insert(bean);
		
		// The second application uses the same database and users, but maps V_ACCESSRULES to
		// i16_no_rules, a name that setUp never creates, so no access rules can be read for it.
		writeConfig(baseDir, APP_NORULES, "  <securitymanager><class>com.obnodor.rad.server.security.DBSecurityManager</class><passwordalgorithm>SHA</passwordalgorithm>\n"
				                          + "    <database><tables><V_ACCESSRULES><name>i16_no_rules</name></V_ACCESSRULES></tables></database>\n"
				                          + "  </securitymanager>\n"
				                          + "  <datasource><db><name>default</name><url>" + url + "</url><username>" + System.getenv("PGUSER") + "</username>"
				                          + "<password>" + System.getenv("PGPASSWORD") + "</password></db></datasource>\n");
		
		// The hashes are made from the main application's configuration after the storage has
		// written its security settings to it; the same stored values also serve logins to the
		// second application.
		String sAnna = AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone(APP).getConfig(), "anna-pw");
		String sTom = AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone(APP).getConfig(), "tom-pw");
		
		dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			dba.executeStatement("CREATE TABLE users (id INTEGER PRIMARY KEY, username VARCHAR(40), password VARCHAR(100), active CHAR(1))");
			dba.executeStatement("CREATE TABLE roles (id INTEGER PRIMARY KEY, name VARCHAR(40))");
			dba.executeStatement("CREATE TABLE user_role (user_id INTEGER, role_id INTEGER)");
			dba.executeStatement("CREATE TABLE workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), lifecyclename VARCHAR(200), text VARCHAR(40), "
					             + "sidebar_text VARCHAR(40), menu_structure VARCHAR(40), image VARCHAR(40), sidebar_image VARCHAR(40), sequence INTEGER, metadata BYTEA)");
			dba.executeStatement("CREATE TABLE role_wosc (role_id INTEGER, wosc_id INTEGER)");
			// One row per user and role name, joined over user_role.
			dba.executeStatement("CREATE VIEW v_userroles AS SELECT u.username, r.name AS rolename FROM users u, user_role ur, roles r "
					             + "WHERE u.id = ur.user_id AND ur.role_id = r.id");
			// DISTINCT keeps one row per user and screen even when two roles grant the same
			// screen; COALESCE falls back to the class name when lifecyclename is null, as it is
			// for every row inserted here, so the rules name screen classes.
			dba.executeStatement("CREATE VIEW v_accessrules AS SELECT DISTINCT u.username, COALESCE(w.lifecyclename, w.classname) AS lifecyclename "
					             + "FROM users u, user_role ur, roles r, role_wosc rw, workscreens w "
					             + "WHERE u.id = ur.user_id AND ur.role_id = r.id AND r.id = rw.role_id AND rw.wosc_id = w.id");
			
			// Both users are active; the hashes are bound as parameters rather than written into
			// the SQL.
			dba.executeStatement("INSERT INTO users VALUES (1, 'anna', ?, 'Y'), (2, 'tom', ?, 'Y')", sAnna, sTom);
			dba.executeStatement("INSERT INTO roles VALUES (1, 'sales'), (2, 'admin')");
			// User 1 has only sales; user 2 has sales and admin.
			dba.executeStatement("INSERT INTO user_role VALUES (1, 1), (2, 1), (2, 2)");
			// lifecyclename is left null; menu_structure and text give the menu paths Sales/Orders
			// and Admin/Users, and sequence gives 1 and 2.
			dba.executeStatement("INSERT INTO workscreens (id, classname, text, menu_structure, sequence) VALUES (1, ?, 'Orders', 'Sales', 1), (2, ?, 'Users', 'Admin', 2)", 
					             OrdersWorkScreen.class.getName(), UsersWorkScreen.class.getName());
			// Sales reaches only the orders screen and admin only the users screen, so user 2
			// reaches both and user 1 only orders.
			dba.executeStatement("INSERT INTO role_wosc VALUES (1, 1), (2, 2)");
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Writes the configuration of an application.
	 * 
	 * @param pBaseDir the configuration directory
	 * @param pApplication the application name
	 * @param pSettings the settings besides the life-cycle object
	 * @return the configuration file
	 * @throws Exception if it can't be written
	 */
	private static File writeConfig(Path pBaseDir, String pApplication, String pSettings) throws Exception
	{
		File fiApp = new File(pBaseDir.toFile(), "apps/" + pApplication);
		fiApp.mkdirs();
		
		File fiConfig = new File(fiApp, "config.xml");
		
		// Every configuration names GenericBean as master session and ProjX with a test resource
		// as mobile main; pSettings goes just before the closing tag, so an empty string yields
		// only these two entries.
		Files.write(fiConfig.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				                        + "<application>\n"
				                        + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				                        + "  <mobile><main>" + ProjX.class.getName() + "</main><config>/com/obnodor/apps/projx/DBMenuTest.xml</config></mobile>\n"
				                        + pSettings
				                        + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		return fiConfig;
	}
	
	/**
	 * Drops the application database and restores the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// A null url means setUp was skipped or stopped before the database existed, so there is
		// nothing to drop or restore.
		if (url == null)
		{
			return;
		}
		
		DBAccess dba = DBAccess.getDBAccess(adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			dba.executeStatement("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
		}
		finally
		{
			dba.close();
		}
		
		// A property that was unset before is removed rather than set to null, which
		// System.setProperty would refuse.
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		// the server's configuration, and the licence that the REST startup read, are forgotten
		GatePassed.restore();
	}
	
	/**
	 * Opens a connection to an application.
	 * 
	 * @param pApplication the application name
	 * @param pUser the user name
	 * @param pPassword the password
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	private static MasterConnection connect(String pApplication, String pUser, String pPassword) throws Throwable
	{
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName(pApplication);
		con.setUserName(pUser);
		con.setPassword(pPassword);
		con.setAliveInterval(-1);
		con.open();
		
		return con;
	}
	
	/**
	 * Each user gets, after the login, the work screens and roles of the user's roles, and opens the
	 * screens of the user's roles but no other; a wrong password is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMenuAndAccessOfUsers() throws Throwable
	{
		MasterConnection con = connect(APP, "anna", "anna-pw");
		
		try
		{
			// The sales-only user gets one role and one screen, given as menu path and class name.
			assertArrayEquals(new String[] {"sales"}, (String[])con.getProperty("roles"));
			assertArrayEquals(new String[][] {{"Sales/Orders", OrdersWorkScreen.class.getName()}}, (String[][])con.getProperty("workscreens"));
			
			SubConnection sub = con.createSubConnection(OrdersWorkScreen.class.getName());
			sub.open();
			
			// The action runs on the screen's life-cycle object, which answers with a fixed text.
			assertEquals("3 orders", sub.callAction("getOrderCount"));
			
			sub.close();
			
			// v_accessrules has no row for this user and the users screen class, so opening it is
			// refused.
			assertThrows(SecurityException.class, () -> con.createSubConnection(UsersWorkScreen.class.getName()).open());
		}
		finally
		{
			con.close();
		}
		
		MasterConnection conTom = connect(APP, "tom", "tom-pw");
		
		try
		{
			String[] roles = (String[])conTom.getProperty("roles");
			// Sorted first, because the order in which the two roles come back is not fixed by the
			// shown queries.
			Arrays.sort(roles);
			
			assertArrayEquals(new String[] {"admin", "sales"}, roles);
			// The expected screen order matches the sequence values 1 and 2.
			assertArrayEquals(new String[][] {{"Sales/Orders", OrdersWorkScreen.class.getName()}, {"Admin/Users", UsersWorkScreen.class.getName()}}, 
					          (String[][])conTom.getProperty("workscreens"));
			
			SubConnection sub = conTom.createSubConnection(UsersWorkScreen.class.getName());
			sub.open();
			
			assertEquals("2 users", sub.callAction("getUserCount"));
			
			sub.close();
		}
		finally
		{
			conTom.close();
		}
		
		// A correct user name with another user's password fails the login.
		assertThrows(SecurityException.class, () -> connect(APP, "anna", "tom-pw"));
	}
	
	/**
	 * An application database without the access rules view allows every life-cycle object.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testLoginWithoutAccessRules() throws Throwable
	{
		MasterConnection con = connect(APP_NORULES, "anna", "anna-pw");
		
		try
		{
			// The sales-only user opens the users life-cycle object, which only an access rule
			// could forbid, and in this application the rules view is missing.
			SubConnection sub = con.createSubConnection(Users.class.getName());
			sub.open();
			
			assertEquals("2 users", sub.callAction("getUserCount"));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The ProjX frame shows the menu of the user's roles, and opens a screen of the menu but no
	 * screen of another role.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testProjXMenu() throws Throwable
	{
		ApplicationHandler handler = new ApplicationHandler(new ScreenDataImportImpl(), APP);
		
		try
		{
			// A wrong password returns false here instead of throwing.
			assertFalse(handler.login("anna", "wrong"));
			assertTrue(handler.login("anna", "anna-pw"));
			
			// Opening a screen the user may see returns it together with its ProjX application,
			// which holds the role and menu state.
			ProjX projx = (ProjX)handler.openScreen(OrdersWorkScreen.class.getName()).getApplication();
			
			assertArrayEquals(new String[] {"sales"}, projx.getRoles());
			
			List<String> liItems = new ArrayList<String>();
			
			for (IMenuItem item : projx.getMenu().getMenuItems())
			{
				// Only items whose action command contains a dot, that is a class name, count as
				// screens; items with other commands are left out.
				if (item.getActionCommand() != null && item.getActionCommand().indexOf('.') >= 0)
				{
					liItems.add(item.getText() + "=" + item.getActionCommand());
				}
			}
			
			assertEquals("[Orders=" + OrdersWorkScreen.class.getName() + "]", liItems.toString());
			
			// The users screen isn't in this user's rules, so opening it throws.
			assertThrows(SecurityException.class, () -> handler.openScreen(UsersWorkScreen.class.getName()));
		}
		finally
		{
			handler.destroy();
		}
	}
	
	/**
	 * The REST startup of each user, with the user's credentials, answers with the user's roles
	 * and the menu of the user's roles.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testRestStartupMenu() throws Throwable
	{
		Path baseDir = Files.createTempDirectory("tomcat");
		
		// Tomcat sets system properties (catalina.base ...), restored at the end
		Properties properties = (Properties)System.getProperties().clone();
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.toString());
		// Port 0 lets the system pick a free port; the real port is read back from the connector
		// after start.
		tomcat.setPort(0);
		
		// The empty path makes this the root context, so the servlet mapping below starts right
		// after the port.
		Context context = tomcat.addContext("", baseDir.toString());
		
		// The init parameter tells the servlet which application class serves the requests.
		Tomcat.addServlet(context, "mobile", new ServerServlet()).addInitParameter("org.restlet.application", ApplicationAdapter.class.getName());
		context.addServletMappingDecoded("/services/mobile/*", "mobile");
		
		// getConnector() creates the default HTTP connector as a side effect; without this call
		// start() would listen on no port.
		tomcat.getConnector();
		tomcat.start();
		
		try
		{
			String sUrl = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/services/mobile/api/startup";
			
			// The expected text is the format startup builds: sorted roles, then label=class
			// pairs.
			assertEquals("[sales] [Orders=" + OrdersWorkScreen.class.getName() + "]", startup(sUrl, "anna", "anna-pw"));
			assertEquals("[admin, sales] [Orders=" + OrdersWorkScreen.class.getName() + ", Users=" + UsersWorkScreen.class.getName() + "]", 
					     startup(sUrl, "tom", "tom-pw"));
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
			
			// Puts back the properties copied before Tomcat changed them, even when an assertion
			// failed.
			System.setProperties(properties);
		}
	}
	
	/**
	 * Sends the REST startup of a user and reads the user's roles and menu from the answer.
	 * 
	 * @param pUrl the URL of the startup command
	 * @param pUser the user name
	 * @param pPassword the password
	 * @return the sorted roles and the menu items (label=screen class)
	 * @throws Exception if the request fails
	 */
	private static String startup(String pUrl, String pUser, String pPassword) throws Exception
	{
		// the session's cookie, for the exit of the client
		HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
		// The login fields go in the JSON body of a POST to the startup command.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(new URI(pUrl))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"applicationName\": \"" + APP + "\", \"userName\": \"" + pUser + "\", \"password\": \"" + pPassword + "\"}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		
		// Anything but 200, such as a refused login, fails here before the body is parsed.
		assertEquals(200, response.statusCode());
		
		// The TreeSet sorts the roles, so two roles always print as [admin, sales].
		Set<String> roles = new TreeSet<String>();
		List<String> liItems = new ArrayList<String>();
		
		// The answer is a JSON array of objects told apart by their name field; other names are
		// ignored.
		for (JsonNode node : new ObjectMapper().readTree(response.body()))
		{
			if ("applicationMetaData".equals(node.path("name").asText()))
			{
				// the client ends its application, which handles no error of a later test
				client.send(HttpRequest.newBuilder(new URI(pUrl.replace("/startup", "/exit"))).header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString("{\"clientId\": \"" + node.path("clientId").asText() + "\"}")).build(), 
						HttpResponse.BodyHandlers.discarding());
			}
			else if ("userData".equals(node.path("name").asText()))
			{
				for (JsonNode role : node.path("roles"))
				{
					roles.add(role.asText());
				}
			}
			else if ("menu".equals(node.path("name").asText()))
			{
				for (JsonNode item : node.path("items"))
				{
					// The component id starts with the screen class and a colon; for an id such as
					// x.OrdersWorkScreen:1 the part before the colon is kept, and an id without a
					// colon would throw.
					String sId = item.path("action").path("componentId").asText();
					
					liItems.add(item.path("action").path("label").asText() + "=" + sId.substring(0, sId.indexOf(':')));
				}
			}
		}
		
		// Gives for example [sales] [Orders=...OrdersWorkScreen] from the set and list toString.
		return roles + " " + liItems;
	}
	
	/**
	 * The orders screen.
	 */
	public static class OrdersWorkScreen extends RemoteWorkScreen
	{
		/**
		 * Creates the screen.
		 * 
		 * @param pApplication the application
		 * @param pConnection the connection of the screen
		 * @param pParameter the parameters
		 * @throws Exception if it can't be created
		 */
		public OrdersWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
		{
			// The class name is what menus and access rules refer to; the screen itself adds
			// nothing.
			super(pApplication, pConnection, pParameter);
		}
	}
	
	/**
	 * The users screen.
	 */
	public static class UsersWorkScreen extends OrdersWorkScreen
	{
		/**
		 * Creates the screen.
		 * 
		 * @param pApplication the application
		 * @param pConnection the connection of the screen
		 * @param pParameter the parameters
		 * @throws Exception if it can't be created
		 */
		public UsersWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
		{
			// Extends the orders screen only to get a second class name, which the rules grant to
			// admin.
			super(pApplication, pConnection, pParameter);
		}
	}
	
	/**
	 * The life-cycle object of {@link OrdersWorkScreen}.
	 */
	public static class Orders extends GenericBean
	{
		/**
		 * Gets the number of orders.
		 * 
		 * @return the number
		 */
		public String getOrderCount()
		{
			// The fixed text is what the tests compare to prove the call reached this object.
			return "3 orders";
		}
	}
	
	/**
	 * The life-cycle object of {@link UsersWorkScreen}.
	 */
	public static class Users extends GenericBean
	{
		/**
		 * Gets the number of users.
		 * 
		 * @return the number
		 */
		public String getUserCount()
		{
			// The fixed text proves the call reached this object.
			return "2 users";
		}
	}
	
}	// DBMenuTest
