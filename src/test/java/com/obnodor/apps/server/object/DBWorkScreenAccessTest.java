/*
 * Builds menu tables in PostgreSQL once for the class, writes a config.xml that names them under
 * the security manager, and logs in through a MasterConnection whose session object TestSession
 * asks DBWorkScreenAccess for the user's screens and roles. Each session call opens its own
 * DBAccess and merges the same access twice with CompositeWorkScreenAccess, so the test sees how
 * duplicates and missing classes are handled. setUp must run before tearDown restores the
 * configuration directory and drops the tables; without the PG environment variables the whole
 * class is skipped.
 */
package com.obnodor.apps.server.object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;

/**
 * Tests the DB-driven menu of a generated application: {@link DBWorkScreenAccess} reads the screens
 * and roles of the session's user from the tables named in the application configuration, and
 * {@link CompositeWorkScreenAccess} merges several accesses. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and
 * <code>PGDATABASE</code>; skipped without them.
 */
public class DBWorkScreenAccessTest
{
	/** the application name. */
	private static final String APP = "wsatest";
	
	/** the JDBC URL. */
	private static String url;
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Creates the menu tables and the configuration of the test application.
	 * 
	 * @throws Exception if the database or the configuration fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// An assumption failing in BeforeAll skips every test of the class; url then stays null,
		// which makes tearDown return at once.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		DBAccess dba = openAccess();
		
		try
		{
			// Dropping first removes tables left by an earlier aborted run, so the CREATE
			// statements below cannot fail.
			dropTables(dba);
			
			dba.executeStatement("CREATE TABLE wsa_roles (id INTEGER PRIMARY KEY, name VARCHAR(40))");
			dba.executeStatement("CREATE TABLE wsa_workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), text VARCHAR(40), sidebar_text VARCHAR(40), "
					             + "menu_structure VARCHAR(40), image VARCHAR(40), sidebar_image VARCHAR(40), sequence INTEGER, metadata BYTEA)");
			dba.executeStatement("CREATE TABLE wsa_role_wosc (role_id INTEGER, wosc_id INTEGER)");
			dba.executeStatement("CREATE TABLE wsa_userroles (username VARCHAR(40), rolename VARCHAR(40))");
			
			dba.executeStatement("INSERT INTO wsa_roles VALUES (1, 'sales'), (2, 'admin')");
			// Screens 1, 3 and 4 name JDK classes that can be loaded, while screen 2 names a class
			// that does not exist; sequence decides the menu order.
			dba.executeStatement("INSERT INTO wsa_workscreens (id, classname, text, menu_structure, sequence) VALUES "
					             + "(1, 'java.util.ArrayList', 'Orders', 'Sales', 2), (2, 'com.example.MissingWorkScreen', 'Missing', 'Sales', 1), "
					             + "(3, 'java.util.HashMap', 'Users', 'Admin', 3), (4, 'java.util.LinkedList', 'Customers', 'Sales', 1)");
			// Role 1 (sales) gets screens 1, 2 and 4; role 2 (admin) gets screen 3.
			dba.executeStatement("INSERT INTO wsa_role_wosc VALUES (1, 1), (1, 2), (1, 4), (2, 3)");
			// User roles link by role name, not by role ID.
			dba.executeStatement("INSERT INTO wsa_userroles VALUES ('anna', 'sales'), ('tom', 'admin')");
		}
		finally
		{
			dba.close();
		}
		
		Path baseDir = Files.createTempDirectory("rad");
		
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The table entries map the table names the access expects, such as WORKSCREENS, to the
		// prefixed test tables.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class>\n"
				         + "    <database><tables>\n"
				         + "      <WORKSCREENS><name>wsa_workscreens</name></WORKSCREENS>\n"
				         + "      <ROLES><name>wsa_roles</name></ROLES>\n"
				         + "      <ROLE_WOSC><name>wsa_role_wosc</name></ROLE_WOSC>\n"
				         + "      <V_USERROLES><name>wsa_userroles</name></V_USERROLES>\n"
				         + "    </tables></database>\n"
				         + "  </securitymanager>\n"
				         + "  <lifecycle><mastersession>" + TestSession.class.getName() + "</mastersession></lifecycle>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// Kept for tearDown, which restores or clears the property.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		Configuration.cleanup();
	}
	
	/**
	 * Drops the tables and restores the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// No URL means setUp was skipped before anything was created, so there is nothing to drop
		// or restore.
		if (url == null)
		{
			return;
		}
		
		DBAccess dba = openAccess();
		
		try
		{
			dropTables(dba);
		}
		finally
		{
			dba.close();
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
	
	/**
	 * Opens an access to the test database.
	 * 
	 * @return the open access
	 * @throws Exception if it can't be opened
	 */
	private static DBAccess openAccess() throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		return dba;
	}
	
	/**
	 * Drops the menu tables.
	 * 
	 * @param pAccess the access
	 * @throws Exception if the database fails
	 */
	private static void dropTables(DBAccess pAccess) throws Exception
	{
		// Each table is dropped only if it exists, so the method serves both before creation and
		// after the tests.
		for (String sTable : new String[] {"wsa_role_wosc", "wsa_userroles", "wsa_workscreens", "wsa_roles"})
		{
			pAccess.executeStatement("DROP TABLE IF EXISTS " + sTable);
		}
	}
	
	/**
	 * The menu of a user holds the screens of the user's roles that exist in the environment, in
	 * their sequence and once, even when two accesses deliver them.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMenuOfUser() throws Throwable
	{
		// The user logs in with the sales role only, so the menu must contain the sales screens
		// and nothing of admin.
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName(APP);
		con.setUserName("anna");
		con.setPassword("secret");
		con.setAliveInterval(-1);
		con.open();
		
		try
		{
			// callAction runs getMenu of TestSession on the server side of the direct connection.
			String[][] menu = (String[][])con.callAction("getMenu");
			
			// Trace: sales holds screens 1, 2 and 4; screen 2 is dropped because its class is
			// missing; screen 4 (sequence 1) comes before screen 1 (sequence 2), and the two
			// identical accesses still give each screen once.
			assertEquals(2, menu.length);
			// Index 0 holds the class name, index 2 the text and index 4 the menu structure.
			assertEquals("java.util.LinkedList", menu[0][0]);
			assertEquals("Customers", menu[0][2]);
			assertEquals("Sales", menu[0][4]);
			assertEquals("java.util.ArrayList", menu[1][0]);
			assertEquals("Orders", menu[1][2]);
			
			// The same role delivered by both accesses appears once.
			assertArrayEquals(new String[] {"sales"}, (String[])con.callAction("getRoles"));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The life-cycle object of the test application: the menu from two accesses to the database.
	 */
	public static class TestSession extends GenericBean
	{
		/**
		 * Gets the merged work screens of the session's user.
		 * 
		 * @return the work screens
		 * @throws Exception if the database fails
		 */
		public String[][] getMenu() throws Exception
		{
			// The access is opened per call and closed in finally, so no connection outlives the
			// request.
			DBAccess dba = openAccess();
			
			try
			{
				DBWorkScreenAccess wsa = new DBWorkScreenAccess();
				wsa.setDBAccess(dba);
				
				// Passing the same access twice makes every screen arrive twice, which the
				// composite must merge.
				return new CompositeWorkScreenAccess(wsa, wsa).getAvailableWorkScreens();
			}
			finally
			{
				dba.close();
			}
		}
		
		/**
		 * Gets the merged roles of the session's user.
		 * 
		 * @return the roles
		 * @throws Exception if the database fails
		 */
		public String[] getRoles() throws Exception
		{
			DBAccess dba = openAccess();
			
			try
			{
				DBWorkScreenAccess wsa = new DBWorkScreenAccess();
				wsa.setDBAccess(dba);
				
				return new CompositeWorkScreenAccess(wsa, wsa).getAvailableRoles();
			}
			finally
			{
				dba.close();
			}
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
	
}	// DBWorkScreenAccessTest
