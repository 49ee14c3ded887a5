/*
 * Inserts datasources through a remote book over a logged-in connection and checks the XML that
 * the server writes into the application's config. Setup runs in a fixed order: the zone is
 * installed, the application config is written, the zone is licensed, a users table is filled with
 * an encrypted admin password, and the login's security manager is pointed at that table before
 * connecting. The password is encrypted with the configuration read from the installed zone, so
 * the zone must exist first. The teardown gives back the zone and drops the users table, so each
 * run starts without leftovers.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.GatePassed;

import jvx.rad.remote.MasterConnection;

/**
 * Tests an application's datasources (configure an application's datasources): a datasource
 * inserted through the <code>dataSources</code> book of a VisionX connection is in the application's
 * <code>config.xml</code> after the insert, and a second one with the same name is refused. Runs
 * against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>,
 * <code>PGPASSWORD</code> and <code>PGDATABASE</code> (the VisionX users in the table
 * <code>i16_users</code>); skipped without them.
 */
public class DataSourceStorageTest
{
	/** the application. */
	private static final String APP = "i16shop";
	
	/**
	 * Gives back the configuration directory and drops the users.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterEach
	public void tearDown() throws Exception
	{
		// Runs before the database branch, so the zone is given back even when PGHOST is unset.
		GatePassed.restore();
		
		// Without a host the test was skipped before it created the table, so no connection is
		// tried.
		if (System.getenv("PGHOST") != null)
		{
			DBAccess dba = DBAccess.getDBAccess(getUrl(), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			dba.open();
			
			try
			{
				// IF EXISTS keeps the teardown from failing when the test stopped before the table
				// was created.
				dba.executeStatement("DROP TABLE IF EXISTS i16_users");
			}
			finally
			{
				// Closed in finally, so a failing drop doesn't leave the connection open.
				dba.close();
			}
		}
	}
	
	/**
	 * Gets the JDBC URL of the test database.
	 * 
	 * @return the URL
	 */
	private static String getUrl()
	{
		return "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		       + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
	}
	
	/**
	 * Inserts two datasources of an application through the <code>dataSources</code> book and
	 * reads them from the application's <code>config.xml</code>; a third with a used name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testInsertDataSources() throws Throwable
	{
		// A missing host or credential skips the test instead of failing it; PGPORT and PGDATABASE
		// have defaults in getUrl.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		Path zone = GatePassed.installZone();
		
		Path appConfig = zone.resolve("apps/" + APP + "/config.xml");
		Files.createDirectories(appConfig.getParent());
		// Holds only a master session; the securitymanager and datasource nodes asserted below
		// must be added by the inserts.
		Files.write(appConfig, "<application><lifecycle><mastersession>com.example.Session</mastersession></lifecycle></application>".getBytes(StandardCharsets.UTF_8));
		
		GatePassed.license();
		
		DBAccess dba = DBAccess.getDBAccess(getUrl(), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// Dropped first in case an earlier run ended before its teardown.
			dba.executeStatement("DROP TABLE IF EXISTS i16_users");
			dba.executeStatement("CREATE TABLE i16_users (username VARCHAR(40), password VARCHAR(40))");
			// The row stores the output of getEncryptedPassword for the zone's visionx
			// configuration, not the plain text, so the login below with secret goes through that
			// form.
			dba.executeStatement("INSERT INTO i16_users VALUES ('admin', ?)", 
					             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "secret"));
		}
		finally
		{
			dba.close();
		}
		
		GatePassed.useDatabase(getUrl(), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		XmlNode node = XmlWorker.readNode(zone.resolve("apps/visionx/config.xml").toFile());
		// Points the USERS table of the login's database security manager at i16_users, so connect
		// below finds the admin row written above.
		node.setNode("/application/securitymanager/database/tables/USERS/name", "i16_users");
		XmlWorker.writeNode(zone.resolve("apps/visionx/config.xml").toFile(), node);
		
		MasterConnection con = GatePassed.connect("admin", "secret");
		
		try
		{
			RemoteDataSource dataSource = new RemoteDataSource(con);
			// The data source is opened first because the book reads and writes through it.
			dataSource.open();
			
			RemoteDataBook book = new RemoteDataBook();
			book.setDataSource(dataSource);
			book.setName("dataSources");
			book.open();
			
			// Only this first datasource is flagged Y; the assertion on securitymanager/class
			// below expects that flag to have set DBSecurityManager.
			insert(book, "default", "jdbc:postgresql://127.0.0.1:5432/i16_shop", "Y");
			insert(book, "reports", "jdbc:postgresql://127.0.0.1:5432/i16_reports", "N");
			
			// Re-read after both saves with no call in between, so each save must already have
			// written the file.
			node = XmlWorker.readNode(appConfig.toFile());
			
			assertEquals("com.obnodor.rad.server.security.DBSecurityManager", node.getNodeValue("/application/securitymanager/class"));
			// db(0) and db(1) are the repeated db nodes in insert order.
			assertEquals("default", node.getNodeValue("/application/datasource/db(0)/name"));
			assertEquals("jdbc:postgresql://127.0.0.1:5432/i16_shop", node.getNodeValue("/application/datasource/db(0)/url"));
			assertEquals("reports", node.getNodeValue("/application/datasource/db(1)/name"));
			assertEquals("jdbc:postgresql://127.0.0.1:5432/i16_reports", node.getNodeValue("/application/datasource/db(1)/url"));
			
			// Drops the book's row state, so only the refused row is pending during the duplicate
			// insert.
			book.restoreAllRows();
			
			Exception ex = assertThrows(Exception.class, () -> insert(book, "reports", "jdbc:postgresql://127.0.0.1:5432/other", "N"));
			
			Throwable cause = ex;
			// The server's message can be wrapped several levels deep. The loop walks the causes
			// until one mentions already exists or the chain ends, and the exact text is then
			// checked on that cause.
			while (cause.getCause() != null && !String.valueOf(cause.getMessage()).contains("already exists"))
			{
				cause = cause.getCause();
			}
			// ex.toString() is the failure message, so a wrong exception shows what was actually
			// thrown.
			assertTrue(String.valueOf(cause.getMessage()).contains("Datasource 'reports' already exists!"), ex.toString());
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Inserts a datasource into the book and saves it.
	 * 
	 * @param pBook the book
	 * @param pName the datasource name
	 * @param pUrl the JDBC URL
	 * @param pSecurityManager <code>Y</code> for the database of the security manager
	 * @throws Exception if the insert fails
	 */
	private static void insert(RemoteDataBook pBook, String pName, String pUrl, String pSecurityManager) throws Exception
	{
		// The new row is added after the selection, and all six columns are set before saving;
		// USERNAME and PASSWORD are the same for every datasource.
		pBook.insert(false);
		pBook.setValues(new String[] {"APPL_ID", "NAME", "URL", "USERNAME", "PASSWORD", "SECURITYMANAGER"}, 
				        new Object[] {APP, pName, pUrl, "shop", "shop-pw", pSecurityManager});
		// Saving sends the row to the server at once, which is what lets the test see the config
		// file change.
		pBook.saveSelectedRow();
	}
	
}	// DataSourceStorageTest
