/*
 * Checks that AutoInstall, given an exported structure stream and data stream, recreates a
 * schema's tables, references and rows in the application user's own schema. setUp starts from a
 * clean database: it creates a login role that owns a schema of its name, and a source schema with
 * two linked tables. It writes a config.xml for the application into a temporary base directory
 * and points Configuration.basedir there. The test exports the source schema with DBManipulation,
 * installs twice and queries as the application role. tearDown drops everything and restores the
 * property.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.persist.db.DBManipulation;

/**
 * Tests the automatic database install of a deployed application with {@link AutoInstall}: the
 * structure and data definitions are imported into the default schema of the application's
 * database user. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class AutoInstallTest
{
	/** the application name and its database user and schema. */
	private static final String APP = "autoinstalltest";
	
	/** the JDBC URL. */
	private static String url;
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Runs statements as the administrator.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if the database fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		// Every call opens its own administrator connection and runs the statements in the given
		// order; the first one that fails throws, and the rest are not run.
		try (Connection con = DriverManager.getConnection(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			 Statement stmt = con.createStatement())
		{
			for (String sStatement : pStatements)
			{
				stmt.execute(sStatement);
			}
		}
	}
	
	/**
	 * Creates the application's database user with its own schema, and the configuration.
	 * 
	 * @throws Exception if the database or the configuration fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// A failed assumption aborts setUp and skips the test, so url stays null; tearDown relies
		// on that null.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// The drops come first so that schemas or a role left behind by an aborted run don't make
		// the CREATEs fail. The schemas go before the role because the role owns its schema. The
		// role's schema shares its name, which makes it PostgreSQL's default schema for that user.
		// workscreens references roles, so the install must keep the order of the tables and the
		// foreign key.
		execute("DROP SCHEMA IF EXISTS ai_source CASCADE",
				"DROP SCHEMA IF EXISTS " + APP + " CASCADE",
				"DROP ROLE IF EXISTS " + APP,
				"CREATE ROLE " + APP + " LOGIN PASSWORD '" + APP + "'",
				"CREATE SCHEMA " + APP + " AUTHORIZATION " + APP,
				"CREATE SCHEMA ai_source",
				"CREATE TABLE ai_source.roles (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL)",
				"CREATE TABLE ai_source.workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), role_id INTEGER REFERENCES ai_source.roles (id))",
				"INSERT INTO ai_source.roles VALUES (1, 'admin'), (2, 'sales')",
				"INSERT INTO ai_source.workscreens VALUES (1, 'com.example.OrdersWorkScreen', 2)");
		
		// A new temporary directory for each run keeps this configuration apart from any other.
		Path baseDir = Files.createTempDirectory("rad");
		
		// The application's configuration lies under apps/<name> below the base directory that the
		// property points at.
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The database entry gives the same URL, but the application role as user and password, so
		// the install runs as that role and its tables land in its own schema.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><database>\n"
				         + "    <url>" + url + "</url><username>" + APP + "</username><password>" + APP + "</password>\n"
				         + "  </database></securitymanager>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// Saved so that tearDown can put back the earlier value, or clear the property if there
		// was none.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// Called after the property changes; tearDown calls it again after restoring the property,
		// so later tests start from the earlier directory.
		Configuration.cleanup();
	}
	
	/**
	 * Drops the schemas and the user, and restores the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// url is still null when setUp was skipped, so there is no database to clean up.
		if (url == null)
		{
			return;
		}
		
		execute("DROP SCHEMA IF EXISTS ai_source CASCADE",
				"DROP SCHEMA IF EXISTS " + APP + " CASCADE",
				"DROP ROLE IF EXISTS " + APP);
		
		// System.setProperty throws NullPointerException on a null value, so a property that was
		// missing before is cleared instead.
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
	 * The exported structure and data of a schema are installed into the empty schema of the
	 * application's user: the tables with their rows and references; the data alone, installed
	 * again, replaces the rows.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testInstallIntoApplicationSchema() throws Exception
	{
		// The exports are held in memory so that each install pass can read them again from the
		// start.
		ByteArrayOutputStream structure = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		DBManipulation source = DBManipulation.getDBManipulationFromUrlAndUsername(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		try
		{
			source.exportStructureXML(structure, "ai_source", false);
			// Only the two named tables are exported, with roles, the referenced table, listed
			// first.
			source.exportData(data, "ai_source", new String[] {"roles", "workscreens"});
		}
		finally
		{
			// Closed in finally, so the admin connection is released even when an export throws.
			CommonUtil.close(source);
		}
		
		AutoInstall install = new AutoInstall();
		install.setApplicationName(APP);
		
		// Pass 0 installs structure and data; pass 1 passes null as structure and installs the
		// data alone over the existing tables, and the same join must still hold.
		for (int i = 0; i < 2; i++)
		{
			// Each pass gets new ByteArrayInputStreams, because a stream is used up by one read.
			install.install(i == 0 ? new ByteArrayInputStream(structure.toByteArray()) : null, new ByteArrayInputStream(data.toByteArray()));
			
			// The query runs as the application role, so it also proves the role can read the
			// installed tables.
			try (Connection con = DriverManager.getConnection(url, APP, APP);
				 Statement stmt = con.createStatement();
				 ResultSet res = stmt.executeQuery("SELECT w.classname, r.name FROM " + APP + ".workscreens w JOIN " + APP + ".roles r ON r.id = w.role_id"))
			{
				// Only the first row is checked: workscreen 1 has role_id 2, which joins to the
				// role named sales.
				assertTrue(res.next());
				
				assertEquals("com.example.OrdersWorkScreen", res.getString(1));
				assertEquals("sales", res.getString(2));
			}
		}
	}
	
}	// AutoInstallTest
