/*
 * Sets up a fresh PostgreSQL database with an orders table and creates an application with a work
 * screen through the shared test helpers. It then stores two storage definitions as rows in the
 * session's server object and property storages, the way the storage wizard writes them. The test
 * checks the generated Orders source for the where clause and builds the application. Two
 * DBStorage instances, configured by hand to mirror those definitions, then read from the
 * database. beforeAll sets server and runs the setup helper, and afterAll cleans up only when
 * server was set, so a skipped assumption leaves nothing to undo.
 */
package com.obnodor.visionx.wizards.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.Session;
import com.obnodor.visionx.server.AppManager;

import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the storages of a screen as the storage wizard edits them (change a screen's data
 * objects): the wizard writes the write back table and the restrictions of each storage into the
 * screen's life-cycle object, which then builds, and its storages read the rows of their
 * restrictions. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGUSER</code> and
 * <code>PGPASSWORD</code>; skipped without them.
 */
public class EditStorageTest
{
	/** the application. */
	private static final String APP = "j3store";
	
	/** the database of the orders. */
	private static final String DATABASE = "j3_store";
	
	/** the JDBC URL of the database server. */
	private static String server;
	
	/**
	 * Creates the orders and installs the zone.
	 * 
	 * @throws Exception if the zone or the database fails
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		// Failing an assumption marks the whole class as skipped rather than failed; server stays
		// null, which afterAll checks.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Connects to the postgres maintenance database because a database cannot be dropped over
		// its own connection; with (force) ends sessions still open on it.
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		// Three rows with amounts 5, 20 and 30; only 20 and 30 exceed 10, which the big orders
		// assertions rely on.
		GatePassed.execute(server + DATABASE, "create table orders (id integer primary key, customer varchar(40), amount numeric(10, 2))",
				"insert into orders values (1, 'Smith', 5), (2, 'Miller', 20), (3, 'Jones', 30)");
		
		NewApplicationTest.setUp();
	}
	
	/**
	 * Drops the orders and gives back the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Inserts a row into a source storage of the orders screen's life-cycle object.
	 * 
	 * @param pStorage the storage
	 * @param pNamesAndValues the column names and values, in pairs
	 * @throws Exception if inserting fails
	 */
	private static void insert(AbstractStorage pStorage, Object... pNamesAndValues) throws Exception
	{
		// Every row carries the application id and the Orders screen class name, so all wizard
		// rows belong to that one screen's life-cycle object.
		Bean bean = new Bean();
		bean.put("APPL_ID", APP);
		bean.put("CLASSNAME", "com.example." + APP + ".screens.Orders");
		
		// Reads the varargs as name/value pairs and needs an even count; with an odd count the
		// access at i + 1 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pNamesAndValues.length; i += 2)
		{
			bean.put((String)pNamesAndValues[i], pNamesAndValues[i + 1]);
		}
		
		pStorage.insert(bean);
	}
	
	/**
	 * Gets the amounts a storage reads.
	 * 
	 * @param pStorage the open storage
	 * @return the amounts, in the order read
	 * @throws Exception if the fetch fails
	 */
	private static List<Integer> amounts(DBStorage pStorage) throws Exception
	{
		List<Integer> amounts = new ArrayList<Integer>();
		
		// Passes no condition and no sort, so the order of the rows comes from the storage's own
		// order by clause.
		for (IBean row : pStorage.fetchBean(null, null, 0, -1))
		{
			// The column is numeric(10, 2), so the value is cast to BigDecimal; intValue drops the
			// fraction, so 20.00 becomes 20 for the comparisons.
			amounts.add(Integer.valueOf(((BigDecimal)row.get("AMOUNT")).intValue()));
		}
		
		return amounts;
	}
	
	/**
	 * Two storages of the orders screen, all orders and the big orders (a where and an order by
	 * clause), are written as the storage wizard writes them; the life-cycle object builds, and each
	 * storage, set up as its getter does, reads its orders. The wizard's check of a where clause with
	 * an unknown column fails when the storage opens.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEditStorages() throws Throwable
	{
		NewApplicationTest.createApplication(APP);
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		
		Session session = GatePassed.session();
		
		// Each entry is name, where clause and order by clause; the nulls for orders leave that
		// storage unrestricted and skip the two restriction properties.
		String[][] restrictions = {{"orders", null, null}, {"bigOrders", "amount > 10", "amount DESC"}};
		
		for (String[] storage : restrictions)
		{
			// One server object row per storage, then one property row per setter; property values
			// are Java source expressions, which is why string values get escaped quotes.
			insert(session.getServerObjects(), "NAME", storage[0], "TYPE", DBStorage.class.getName(), "DESCRIPTION", "Gets the orders.", 
				   "INITIALIZER", "new DBStorage()");
			insert(session.getServerObjectProperties(), "NAME", storage[0], "PROPERTY_NAME", "dBAccess", "PROPERTY_VALUE1", "getDBAccess()");
			insert(session.getServerObjectProperties(), "NAME", storage[0], "PROPERTY_NAME", "writebackTable", "PROPERTY_VALUE1", "\"orders\"");
			
			if (storage[1] != null)
			{
				// The quotes make the generated code pass the clause as a string literal; the
				// source check below looks for exactly this form.
				insert(session.getServerObjectProperties(), "NAME", storage[0], "PROPERTY_NAME", "whereClause", "PROPERTY_VALUE1", "\"" + storage[1] + "\"");
				insert(session.getServerObjectProperties(), "NAME", storage[0], "PROPERTY_NAME", "orderByClause", "PROPERTY_VALUE1", "\"" + storage[2] + "\"");
			}
		}
		
		AppManager application = AppManager.getInstance(APP);
		
		// The generated life-cycle class lies under the server source directory at the path of the
		// class name that insert writes.
		String source = new String(Files.readAllBytes(new File(application.getServerSourceDir(), "com/example/" + APP + "/screens/Orders.java").toPath()), 
				                   StandardCharsets.UTF_8);
		
		// Passing the source as the message shows the generated code when the check fails.
		assertTrue(source.contains(".setWhereClause(\"amount > 10\");"), source);
		
		// The problems serve only as the failure message; hasErrors decides whether the build
		// passed.
		List<?> problems = application.build(true);
		
		assertFalse(application.hasErrors(), String.valueOf(problems));
		
		// A separate connection with the same credentials; the storages below are set up by hand
		// like the generated getter, not loaded from the built class.
		DBAccess dba = DBAccess.getDBAccess(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			List<List<Integer>> read = new ArrayList<List<Integer>>();
			
			for (String[] restriction : restrictions)
			{
				// A fresh storage per restriction; for orders, null where and order by clauses
				// leave it reading all rows.
				DBStorage storage = new DBStorage();
				storage.setDBAccess(dba);
				storage.setWritebackTable("orders");
				storage.setWhereClause(restriction[1]);
				storage.setOrderByClause(restriction[2]);
				storage.open();
				
				read.add(amounts(storage));
				
				// the wizard's check of a changed where clause
				storage.close();
				// amont is not a column of orders, so reopening with this clause must throw
				// DataSourceException; the storage was closed first so open runs again with the
				// new clause.
				storage.setWhereClause("amont > 10");
				
				assertThrows(DataSourceException.class, () -> storage.open());
			}
			
			// orders has no restriction and reads all three rows; bigOrders keeps only amounts
			// above 10, in descending order, giving 30 then 20.
			assertEquals(3, read.get(0).size());
			assertEquals(List.of(Integer.valueOf(30), Integer.valueOf(20)), read.get(1));
		}
		finally
		{
			// Closed in finally so the connection is released even when an assertion fails.
			dba.close();
		}
	}
}
