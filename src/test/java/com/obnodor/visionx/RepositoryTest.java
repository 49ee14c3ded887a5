/*
 * Uses four PostgreSQL databases: i12_books as the repository, i12_app for ProjX user tables,
 * i12_depsrc as an application's database to install, and i12_deploy as the install target.
 * beforeAll recreates them, licenses the zone for Development and Installation, builds the
 * repository and points the zone at it. Each test then connects as admin through
 * GatePassed.connect and works with the session's books or calls its database and deployment
 * objects. Results are checked over JDBC with DBAccess, either through count against the
 * repository or directly in the databases the calls wrote.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.MasterConnection;

/**
 * Tests what rests on the VisionX repository and the zone's schemas, through the books and
 * objects of {@link Session} as the repository's administrator logs in: the admin and user datasource
 * catalogues, the data type catalogue, an application's user tables and the
 * installation of an application's database. <code>Database.createVisionXAnsi</code> creates
 * the repository from the zone's <code>visionx_ansi</code> files. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped
 * without them.
 */
public class RepositoryTest
{
	/** the repository database. */
	private static final String DATABASE = "i12_books";
	
	/** the database of the application. */
	private static final String APPLICATION = "i12_app";
	
	/** the database of the application that is installed. */
	private static final String SOURCE = "i12_depsrc";
	
	/** the database that the application's database is installed in. */
	private static final String TARGET = "i12_deploy";
	
	/** the JDBC URL of the database server, without database. */
	private static String server;
	
	/** the JDBC URL of the repository. */
	private static String url;
	
	/**
	 * Creates the repository and makes it the security manager's database of the VisionX zone.
	 * 
	 * @throws Exception if the repository can't be created
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		// Without host, user or password the class is skipped, and url stays null for afterAll.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// The three databases are dropped and recreated in one call on the postgres database, each
		// with force so leftover sessions from earlier runs are ended.
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE,
				"drop database if exists " + APPLICATION + " with (force)", "create database " + APPLICATION,
				"drop database if exists " + SOURCE + " with (force)", "create database " + SOURCE);
		// The target is only dropped, together with its role, so the installation starts with
		// neither present.
		dropTarget();
		
		url = server + DATABASE;
		
		GatePassed.installZone();
		
		// Installation is licensed along with Development because testDeployDatabase calls the
		// deployment object.
		GatePassed.license(ProductFeature.Development, ProductFeature.Installation);
		
		Database.createVisionXAnsi(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		GatePassed.useDatabase(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));

	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		// url is set only after the databases were created, so a skipped run drops nothing.
		if (url != null)
		{
			GatePassed.restore();
			
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "drop database if exists " + APPLICATION + " with (force)",
					"drop database if exists " + SOURCE + " with (force)");
			dropTarget();
		}
	}
	
	/**
	 * The admin and the user datasource books insert, update and delete datasources; a datasource
	 * without name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDataSourceBooks() throws Throwable
	{
		// Both datasource books go through the same edit steps against their own table. Only the
		// first row's URL is changed.
		for (String book : new String[] {"adminDataSources", "userDataSources"})
		{
			String table = book.equals("adminDataSources") ? "ADMIN_DATASOURCES" : "USER_DATASOURCES";
			
			edit(book, table, new String[] {"NAME", "URL", "USERNAME", "PASSWORD"}, 
				 new Object[] {"Sales", "jdbc:postgresql://localhost/sales", "sales", "s1"},
				 new Object[] {"Stock", "jdbc:postgresql://localhost/stock", "stock", "s2"},
				 "URL", "jdbc:postgresql://localhost/sales2");
		}
	}
	
	/**
	 * The data type book inserts, updates and deletes data types; a data type without name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDataTypeBook() throws Throwable
	{
		// The second type has no LENGTH, so a null is saved as well. The first type's LENGTH then
		// changes from 10 to 12.
		edit("dataTypes", "DATATYPES", new String[] {"NAME", "DATATYPE", "LENGTH", "SORT"}, 
			 new Object[] {"Zip code", "StringDataType", Integer.valueOf(10), Integer.valueOf(20)},
			 new Object[] {"Quantity", "BigDecimalDataType", null, Integer.valueOf(21)},
			 "LENGTH", Integer.valueOf(12));
	}
	
	/**
	 * A new application's database gets the user tables and views of ProjX, in which the application's
	 * users and roles are kept.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testCreateProjXAnsi() throws Throwable
	{
		String app = server + APPLICATION;
		
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			// The fresh application database lacks the ProjX tables, so the check gives FALSE
			// before createProjXAnsi and TRUE after it.
			assertEquals(Boolean.FALSE, con.call("database", "isCurrentProjXAnsi", app, System.getenv("PGUSER"), System.getenv("PGPASSWORD")));
			
			con.call("database", "createProjXAnsi", app, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			assertEquals(Boolean.TRUE, con.call("database", "isCurrentProjXAnsi", app, System.getenv("PGUSER"), System.getenv("PGPASSWORD")));
		}
		finally
		{
			con.close();
		}
		
		// One user, one role and the link between them, inserted with fixed IDs into the tables
		// just created.
		GatePassed.execute(app, "insert into USERS (ID, USERNAME, PASSWORD) values (1, 'anna', 'a')",
				"insert into ROLES (ID, NAME) values (1, 'Sales')",
				"insert into USER_ROLE (USER_ID, ROLE_ID) values (1, 1)");
		
		DBAccess dba = DBAccess.getDBAccess(app, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// V_USERROLES combines the three rows, so anna's single role name is Sales.
			assertEquals(Arrays.asList("Sales"), dba.executeSql("select ROLENAME from V_USERROLES where USERNAME = ?", "anna"));
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Installing an application's database in a new database user copies the application's tables
	 * and rows there.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDeployDatabase() throws Throwable
	{
		String source = server + SOURCE;
		
		// Here the ProjX tables are created by a direct Database call rather than through the
		// session. CONTACTS is then added as the application's own table with two rows.
		new Database().createProjXAnsi(source, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		GatePassed.execute(source, "create table CONTACTS (ID integer primary key, NAME varchar(100) not null)",
				"insert into CONTACTS (ID, NAME) values (1, 'Anna'), (2, 'Bert')",
				"insert into USERS (ID, USERNAME, PASSWORD) values (1, 'admin', 'a')");
		
		// An application named i12dep whose default datasource is the source database.
		// deployDatabase receives only this name, never the source URL.
		File app = new File(System.getProperty("Configuration.basedir"), "apps/i12dep");
		app.mkdirs();
		
		Files.write(new File(app, "config.xml").toPath(), 
				    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				     + "  <securitymanager><class>com.obnodor.rad.server.security.DBSecurityManager</class></securitymanager>\n"
				     + "  <datasource><db name=\"default\"><url>" + source + "</url><username>" + System.getenv("PGUSER") 
				     + "</username><password>" + System.getenv("PGPASSWORD") + "</password></db></datasource>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		String[] result;
		
		try
		{
			// The arguments are the application, the postgres URL with its credentials, the name
			// TARGET with password i12pw, and four flags passed as given.
			result = (String[])con.call("deployment", "deployDatabase", "i12dep", server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"), 
					                    TARGET, "i12pw", Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
		}
		finally
		{
			con.close();
		}
		
		// result[0] is the new database's URL and result[1] the user, who connects with the
		// password i12pw given above.
		assertEquals(server + TARGET, result[0]);
		
		DBAccess dba = DBAccess.getDBAccess(result[0], result[1], "i12pw");
		dba.open();
		
		try
		{
			// Both CONTACTS rows arrive in ID order, and the single USERS row is copied as well.
			assertEquals(Arrays.asList("Anna", "Bert"), dba.executeSql("select NAME from CONTACTS order by ID"));
			assertEquals(Arrays.asList("admin"), dba.executeSql("select USERNAME from USERS"));
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Inserts two rows through a book of the administrator's session, changes the first, deletes the
	 * second, and checks the table after each step; a row without name is refused.
	 * 
	 * @param pBook the book name
	 * @param pTable the table of the book
	 * @param pColumns the columns to set
	 * @param pFirst the values of the first row
	 * @param pSecond the values of the second row
	 * @param pColumn the column to change in the first row
	 * @param pValue the new value
	 * @throws Throwable if a step fails
	 */
	private static void edit(String pBook, String pTable, String[] pColumns, Object[] pFirst, Object[] pSecond, 
			                 String pColumn, Object pValue) throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();
			
			RemoteDataBook book = new RemoteDataBook();
			book.setDataSource(dataSource);
			book.setName(pBook);
			book.open();
			
			// The rows already in the table are counted first, so each check is relative and holds
			// whatever the repository started with.
			int rows = count(pTable, null);
			
			for (Object[] values : new Object[][] {pFirst, pSecond})
			{
				// Each row is inserted, filled from the parallel column and value arrays, and
				// saved on its own.
				book.insert(false);
				book.setValues(pColumns, values);
				book.saveSelectedRow();
			}
			
			assertEquals(rows + 2, count(pTable, null));
			
			// Rows are found by the first value of each array, so pColumns must begin with NAME.
			book.setSelectedRow(book.searchNext(new Equals("NAME", pFirst[0])));
			book.setValue(pColumn, pValue);
			book.saveSelectedRow();
			
			// The condition is built from the value's text, for example LENGTH = '12'. PostgreSQL
			// reads the quoted literal as the column's type.
			assertEquals(1, count(pTable, pColumn + " = '" + pValue + "'"));
			
			book.setSelectedRow(book.searchNext(new Equals("NAME", pSecond[0])));
			book.delete();
			// delete only marks the row, and saveAllRows writes the deletion to the table.
			book.saveAllRows();
			
			assertEquals(rows + 1, count(pTable, null));
			assertEquals(0, count(pTable, "NAME = '" + pSecond[0] + "'"));
			
			book.insert(false);
			// A copy with the name cleared, so pSecond itself stays unchanged.
			Object[] noName = Arrays.copyOf(pSecond, pSecond.length);
			noName[0] = null;
			book.setValues(pColumns, noName);
			
			// Saving without a name fails. restoreSelectedRow then drops the unsaved insert, so
			// the count stays at rows + 1.
			assertThrows(ModelException.class, () -> book.saveSelectedRow());
			
			book.restoreSelectedRow();
			
			assertEquals(rows + 1, count(pTable, null));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Counts the rows of a repository table.
	 * 
	 * @param pTable the table
	 * @param pCondition the condition of the counted rows, or <code>null</code> for all rows
	 * @return the number of rows
	 * @throws Exception if counting fails
	 */
	private static int count(String pTable, String pCondition) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// The count comes back as a Number, whose intValue is returned. Table and condition
			// are pasted into the SQL exactly as given.
			return ((Number)dba.executeSql("select count(*) from " + pTable + (pCondition != null ? " where " + pCondition : "")).get(0)).intValue();
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Drops the database and the user that the application's database is installed in.
	 * 
	 * @throws Exception if dropping fails
	 */
	private static void dropTarget() throws Exception
	{
		// The database is dropped before its role, because PostgreSQL refuses to drop a role that
		// still owns a database.
		GatePassed.execute(server + "postgres", "drop database if exists " + TARGET + " with (force)", "drop role if exists " + TARGET);
	}
	
}	// RepositoryTest
