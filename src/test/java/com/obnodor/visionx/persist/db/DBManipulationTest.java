/*
 * Runs DBManipulation against throwaway PostgreSQL databases that each test creates and
 * force-drops in a finally block. Connections come from open(), which builds the manipulation from
 * a URL alone and signs in with the environment credentials. The tests cover four cases. The first
 * is a detailed structure export followed by a data export, then importing both in that order into
 * a second database. The second reads single values through a module context. The third exports
 * and imports data across same-named tables in two schemas. The fourth switches a column's auto
 * increment on and off again.
 */
package com.obnodor.visionx.persist.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.persist.api.module.VisionXModuleContext;

/**
 * Tests that a database structure exported with all details, which names the JDBC driver, is imported
 * again by a {@link DBManipulation} made from a URL. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class DBManipulationTest
{
	/**
	 * Exports a table with all details and imports it into another database.
	 * 
	 * @param pDir the directory of the export
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDetailedExportImport(@TempDir File pDir) throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// The server URL ends with a slash, so each database name is appended directly.
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// WITH (FORCE) ends other sessions on a database, so leftovers from an interrupted run can
		// be dropped and recreated.
		GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "create database i12_export",
				"drop database if exists i12_import with (force)", "create database i12_import");
		
		try
		{
			GatePassed.execute(server + "i12_export", "create table CITIES (ID integer primary key, NAME varchar(100) not null)",
					"insert into CITIES (ID, NAME) values (1, 'Graz'), (2, 'Linz')");
			
			File xml = new File(pDir, "export.xml");
			File dat = new File(pDir, "export.dat");
			
			DBManipulation source = open(server + "i12_export");
			
			try
			{
				// The third argument true asks for all details, which puts the JDBC driver into
				// the XML checked below.
				source.exportStructureXML(xml, source.getDefaultSchema(), true);
				// Data of the default schema only is written to a separate file, with null as the
				// third argument.
				source.exportData(dat, source.getDefaultSchema(), null);
			}
			finally
			{
				// The source is closed before the import, so the two databases are never open
				// through this code at the same time.
				source.close();
			}
			
			// The driver is read from "/export/driver" of the written XML, and must be the
			// PostgreSQL JDBC driver class.
			assertEquals("org.postgresql.Driver", XmlWorker.readNode(xml).getNodeValue("/export/driver"));
			
			DBManipulation target = open(server + "i12_import");
			
			try
			{
				// The structure is imported before the data, because the rows need the CITIES
				// table to exist.
				target.importStructureXML(xml, target.getDefaultSchema(), null);
				target.importData(dat, target.getDefaultSchema(), null, null);
				
				// executeSql returns the values of the first column as a list, in ORDER BY ID
				// order.
				assertEquals(Arrays.asList("Graz", "Linz"), target.getDBAccess().executeSql("select NAME from CITIES order by ID"));
			}
			finally
			{
				target.close();
			}
		}
		finally
		{
			// Both databases are dropped even when an assertion fails.
			GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "drop database if exists i12_import with (force)");
		}
	}
	
	/**
	 * A module's database connection gives the first value of a query, and <code>null</code> for a
	 * query without rows, as a module asks whether a work screen is installed yet.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testModuleQueryFirst() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		GatePassed.execute(server + "postgres", "drop database if exists i12_module with (force)", "create database i12_module");
		
		try
		{
			GatePassed.execute(server + "i12_module", "create table WORKSCREENS (ID integer primary key, CLASSNAME varchar(200) not null)",
					"insert into WORKSCREENS (ID, CLASSNAME) values (1, 'apps.shop.screens.OrdersWorkScreen')");
			
			DBManipulation dbm = open(server + "i12_module");
			
			try
			{
				// The context is given the open connection and the application name "shop", with
				// null and false for the other arguments.
				VisionXModuleContext context = new VisionXModuleContext(null, "shop", dbm, false);
				
				// The integer ID arrives as BigDecimal, so it is compared with BigDecimal.ONE. The
				// class name is bound to the "?" parameter.
				assertEquals(BigDecimal.ONE, context.executeSqlFirst("select ID from WORKSCREENS where CLASSNAME = ?", "apps.shop.screens.OrdersWorkScreen"));
				// A query that finds no row yields null, not an exception.
				assertNull(context.executeSqlFirst("select ID from WORKSCREENS where CLASSNAME = ?", "apps.shop.screens.CustomersWorkScreen"));
			}
			finally
			{
				dbm.close();
			}
		}
		finally
		{
			GatePassed.execute(server + "postgres", "drop database if exists i12_module with (force)");
		}
	}
	
	/**
	 * Exports the data of all schemas, with tables of the same name in two schemas, and imports it
	 * into another database: each table keeps its own rows.
	 * 
	 * @param pDir the directory of the export
	 * @throws Exception if the test fails
	 */
	@Test
	public void testExportDataOfAllSchemas(@TempDir File pDir) throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "create database i12_export",
				"drop database if exists i12_import with (force)", "create database i12_import");
		
		try
		{
			// The same statements run on both databases, so the import finds both CITIES tables,
			// one in public and one in AUSTRIA, already in place.
			String[] structure = {"create table CITIES (ID integer primary key, NAME varchar(100) not null)", 
								  "create schema AUSTRIA", "create table AUSTRIA.CITIES (ID integer primary key, NAME varchar(100) not null)"};
			
			GatePassed.execute(server + "i12_export", structure);
			GatePassed.execute(server + "i12_export", "insert into CITIES (ID, NAME) values (1, 'Berlin')",
					"insert into AUSTRIA.CITIES (ID, NAME) values (1, 'Graz'), (2, 'Linz')");
			GatePassed.execute(server + "i12_import", structure);
			
			File dat = new File(pDir, "export.dat");
			
			DBManipulation source = open(server + "i12_export");
			
			try
			{
				// A null schema exports the data of all schemas into one file.
				source.exportData(dat, null, null);
			}
			finally
			{
				source.close();
			}
			
			DBManipulation target = open(server + "i12_import");
			
			try
			{
				// A null schema imports every table's rows into the schema it came from. The two
				// assertions below show that neither CITIES table received the other's rows.
				target.importData(dat, null, null, null);
				
				assertEquals(Arrays.asList("Graz", "Linz"), target.getDBAccess().executeSql("select NAME from AUSTRIA.CITIES order by ID"));
				assertEquals(Arrays.asList("Berlin"), target.getDBAccess().executeSql("select NAME from public.CITIES order by ID"));
			}
			finally
			{
				target.close();
			}
		}
		finally
		{
			GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "drop database if exists i12_import with (force)");
		}
	}
	
	/**
	 * Turns auto increment of a column on and off again, for a table named with capitals but not
	 * quoted: the sequence, the trigger function and the trigger are dropped.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAutoIncrementOff() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		GatePassed.execute(server + "postgres", "drop database if exists i12_autoinc with (force)", "create database i12_autoinc");
		
		try
		{
			// ORDERS is unquoted, so PostgreSQL stores the table and its columns in lower case.
			GatePassed.execute(server + "i12_autoinc", "create table ORDERS (ID integer primary key, NAME varchar(100))");
			
			// The cast works because createDBManipulation returns the PostgreSQL implementation
			// for this URL, and getAutoIncrementColumns is called on that type.
			PostgreSQLDBManipulation dbm = (PostgreSQLDBManipulation)open(server + "i12_autoinc");
			
			try
			{
				// Between this call and the next, only the last two Boolean flags swap. This call
				// turns auto increment on, as the assertion shows.
				dbm.changeColumnType("public", "ORDERS", "ID", "INTEGER", "INTEGER", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, 
						null, null, null, null, null, null, null, null);
				
				// The column is reported as "id", in the lower case PostgreSQL stored.
				assertArrayEquals(new String[] {"id"}, dbm.getAutoIncrementColumns("public", "ORDERS"));
				
				dbm.changeColumnType("public", "ORDERS", "ID", "INTEGER", "INTEGER", Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, 
						null, null, null, null, null, null, null, null);
				
				assertArrayEquals(new String[0], dbm.getAutoIncrementColumns("public", "ORDERS"));
				// The lower-case sequence name is looked up in pg_class, and an empty list shows
				// the sequence was dropped.
				assertEquals(Arrays.asList(), dbm.getDBAccess().executeSql("select relname from pg_class where relname = 'seq_orders_id'"));
			}
			finally
			{
				dbm.close();
			}
		}
		finally
		{
			GatePassed.execute(server + "postgres", "drop database if exists i12_autoinc with (force)");
		}
	}
	
	/**
	 * Opens the database of the given url with the test server's user.
	 * 
	 * @param pUrl the database url
	 * @return the open database
	 * @throws Exception if opening fails
	 */
	private static DBManipulation open(String pUrl) throws Exception
	{
		// The implementation is chosen from the URL, and the credentials are set before open,
		// which needs them to log in.
		DBManipulation dbm = DBManipulation.createDBManipulation(pUrl);
		dbm.setUsername(System.getenv("PGUSER"));
		dbm.setPassword(System.getenv("PGPASSWORD"));
		dbm.open();
		
		return dbm;
	}
	
}	// DBManipulationTest
