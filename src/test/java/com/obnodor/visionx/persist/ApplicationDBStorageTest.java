/*
 * Creates a PostgreSQL role and a schema of the same name with user, role and work screen tables.
 * It also writes a temporary configuration directory whose application config points the default
 * datasource at that role. Each test opens ApplicationDBStorage instances on an administrator
 * connection and writes rows carrying APPL_ID and CONN_ID, then checks the database with plain SQL
 * on the same connection. Both tests share the schema set up once in setUp, and tearDown closes
 * the connections held by DBManipulation before dropping it.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.persist.db.DBManipulation;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the users, roles and menu rows of an application with {@link ApplicationDBStorage}
 * (manage an application's users and roles, and delete a work screen): the storages are opened on
 * the repository's connection, and every row names the application and datasource whose database
 * it is written to, read from and deleted from.
 * Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>,
 * <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class ApplicationDBStorageTest
{
	/** the application name, its database user and schema. */
	private static final String APP = "appdbstoragetest";
	
	/** the JDBC URL. */
	private static String url;
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Opens an access as the administrator (the repository's connection).
	 * 
	 * @return the open access
	 * @throws Exception if it can't be opened
	 */
	private static DBAccess openAdmin() throws Exception
	{
		// Uses the credentials from the environment rather than the application's own user, and
		// the caller owns the returned access and must close it.
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		return dba;
	}
	
	/**
	 * Runs statements as the administrator.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if the database fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		// Each call opens a fresh administrator access and closes it in finally even when a
		// statement fails; statements run in the given order, and a failing one stops the rest.
		DBAccess dba = openAdmin();
		
		try
		{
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
	
	/**
	 * Creates the application's database user with the user tables in its schema, and the
	 * application's configuration with the datasource of that user.
	 * 
	 * @throws Exception if the database or the configuration fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// A failed assumption in BeforeAll skips every test of the class, and url then stays null
		// for tearDown to notice.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// The schema is dropped with CASCADE before the role that owns it, since PostgreSQL won't
		// drop a role that still owns objects; the grants come last so that they cover the tables
		// and SERIAL sequences that exist by then.
		execute("DROP SCHEMA IF EXISTS " + APP + " CASCADE",
				"DROP ROLE IF EXISTS " + APP,
				"CREATE ROLE " + APP + " LOGIN PASSWORD '" + APP + "'",
				"CREATE SCHEMA " + APP + " AUTHORIZATION " + APP,
				"CREATE TABLE " + APP + ".roles (id SERIAL PRIMARY KEY, name VARCHAR(40) NOT NULL)",
				"CREATE TABLE " + APP + ".users (id SERIAL PRIMARY KEY, username VARCHAR(40) NOT NULL)",
				"CREATE TABLE " + APP + ".user_role (id SERIAL PRIMARY KEY, user_id INTEGER REFERENCES " + APP + ".users (id), "
				+ "role_id INTEGER REFERENCES " + APP + ".roles (id))",
				"CREATE TABLE " + APP + ".workscreens (id SERIAL PRIMARY KEY, classname VARCHAR(200) NOT NULL)",
				"CREATE TABLE " + APP + ".role_wosc (id SERIAL PRIMARY KEY, role_id INTEGER REFERENCES " + APP + ".roles (id), "
				+ "wosc_id INTEGER REFERENCES " + APP + ".workscreens (id))",
				"GRANT ALL ON ALL TABLES IN SCHEMA " + APP + " TO " + APP,
				"GRANT ALL ON ALL SEQUENCES IN SCHEMA " + APP + " TO " + APP);
		
		Path baseDir = Files.createTempDirectory("rad");
		
		// The config goes under apps and the application name inside a fresh temporary directory,
		// so no earlier run's files are read.
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The default datasource connects as the application's role on the same URL, and CONN_ID
		// default in every test row names this entry.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <datasource><db><name>default</name><url>" + url + "</url>\n"
				         + "    <username>" + APP + "</username><password>" + APP + "</password>\n"
				         + "  </db></datasource>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// The old value is kept so that tearDown can restore it, or clear the property if there
		// was none.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// Called after the property is changed here, and again in tearDown after it is restored.
		Configuration.cleanup();
	}
	
	/**
	 * Drops the schema and the user, and restores the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// A skipped setUp never set url, so there is no schema or property to undo.
		if (url == null)
		{
			return;
		}
		
		// Connections held by DBManipulation are closed before the schema and role are dropped.
		DBManipulation.closeAll();
		
		execute("DROP SCHEMA IF EXISTS " + APP + " CASCADE",
				"DROP ROLE IF EXISTS " + APP);
		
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
	 * Opens a storage of a user table of the application on the repository's connection.
	 * 
	 * @param pAccess the repository's connection
	 * @param pTable the table
	 * @return the open storage
	 * @throws Exception if it can't be opened
	 */
	private static ApplicationDBStorage open(DBAccess pAccess, String pTable) throws Exception
	{
		ApplicationDBStorage storage = new ApplicationDBStorage();
		storage.setDBAccess(pAccess);
		// The table is qualified with the schema, so roles becomes appdbstoragetest.roles, and
		// every setter runs before open.
		storage.setWritebackTable(APP + "." + pTable);
		storage.setAutoLinkReference(false);
		storage.open();
		
		return storage;
	}
	
	/**
	 * Creates a row of the application's default datasource.
	 * 
	 * @param pName the column
	 * @param pValue the value
	 * @return the row
	 */
	private static Bean row(String pName, Object pValue)
	{
		Bean bean = new Bean();
		// Every row names this application and its default datasource, and the caller adds one
		// more column.
		bean.put("APPL_ID", APP);
		bean.put("CONN_ID", "default");
		bean.put(pName, pValue);
		
		return bean;
	}
	
	/**
	 * A role and a user are created and the role is assigned to the user in the application's
	 * database; the roles are read back with the application and datasource of the rows.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAssignRoleToUser() throws Exception
	{
		DBAccess repository = openAdmin();
		
		try
		{
			ApplicationDBStorage roles = open(repository, "roles");
			ApplicationDBStorage users = open(repository, "users");
			ApplicationDBStorage userRoles = open(repository, "user_role");
			
			// insert returns the stored row, which still carries APPL_ID as checked below, and its
			// generated ID feeds the assignment.
			IBean role = roles.insert(row("NAME", "sales"));
			IBean user = users.insert(row("USERNAME", "anna"));
			
			assertEquals(APP, role.get("APPL_ID"));
			
			// The foreign keys are the SERIAL IDs returned by the two inserts, so the assignment
			// refers to rows that exist.
			Bean assignment = row("USER_ID", user.get("ID"));
			assignment.put("ROLE_ID", role.get("ID"));
			
			userRoles.insert(assignment);
			
			// Both the application and the datasource conditions are given, with start 0 and a
			// count of -1, and exactly one role is expected.
			List<IBean> listed = roles.fetchBean(new Equals("APPL_ID", APP).and(new Equals("CONN_ID", "default")), null, 0, -1);
			
			assertEquals(1, listed.size());
			assertEquals("sales", listed.get(0).get("NAME"));
			assertEquals("default", listed.get(0).get("CONN_ID"));
			
			// Plain SQL joins the three tables to confirm that the assignment reached the schema,
			// with the role name as the first element of the result.
			assertEquals("sales", repository.executeSql("SELECT r.name FROM " + APP + ".user_role ur JOIN " + APP + ".users u ON u.id = ur.user_id "
					                                    + "JOIN " + APP + ".roles r ON r.id = ur.role_id WHERE u.username = 'anna'").get(0));
		}
		finally
		{
			repository.close();
		}
	}
	
	/**
	 * The menu rows of a deleted work screen are removed from the application's database: its
	 * role assignment and then the screen, while the other screen stays.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDeleteWorkScreenRows() throws Exception
	{
		// Fixed IDs 100 and 101 let the test know its rows, and both screens are assigned to role
		// 100.
		execute("INSERT INTO " + APP + ".roles (id, name) VALUES (100, 'admin')",
				"INSERT INTO " + APP + ".workscreens (id, classname) VALUES (100, 'com.example.OrdersWorkScreen'), (101, 'com.example.UsersWorkScreen')",
				"INSERT INTO " + APP + ".role_wosc (role_id, wosc_id) VALUES (100, 100), (100, 101)");
		
		DBAccess repository = openAdmin();
		
		try
		{
			ApplicationDBStorage workScreens = open(repository, "workscreens");
			ApplicationDBStorage roleWorkScreens = open(repository, "role_wosc");
			
			Equals app = new Equals("APPL_ID", APP);
			Equals conn = new Equals("CONN_ID", "default");
			
			// The single-row fetchBean looks up the orders screen by class name within this
			// application and datasource.
			IBean screen = workScreens.fetchBean(app.and(conn).and(new Equals("CLASSNAME", "com.example.OrdersWorkScreen")));
			
			// The role assignments are deleted first because role_wosc references workscreens, and
			// PostgreSQL refuses to delete a screen that is still referenced.
			for (IBean assignment : roleWorkScreens.fetchBean(app.and(conn).and(new Equals("WOSC_ID", screen.get("ID"))), null, 0, -1))
			{
				roleWorkScreens.delete(assignment);
			}
			
			workScreens.delete(screen);
			
			// Only the users screen is still joined to a role, so its assignment stayed while both
			// rows of the orders screen are gone.
			assertEquals(Arrays.asList("com.example.UsersWorkScreen"), repository.executeSql("SELECT w.classname FROM " + APP + ".workscreens w JOIN " 
			                                                                                  + APP + ".role_wosc rw ON rw.wosc_id = w.id"));
		}
		finally
		{
			repository.close();
		}
	}
	
}	// ApplicationDBStorageTest
