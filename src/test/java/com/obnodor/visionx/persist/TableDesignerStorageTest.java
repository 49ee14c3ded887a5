/*
 * Runs the table designer's storages against a live PostgreSQL schema that is rebuilt empty for
 * the class. setUp writes a temporary configuration directory holding one application, whose
 * datasource "default" points at that database, and switches the configuration to it. Every
 * storage row starts from row(), which fills the application, connection, schema and table keys,
 * and every fetch is narrowed with ofTable or findTable. Tables are created either through the
 * storages or by plain SQL through execute. The results are then checked through the storages and,
 * where the storage cannot show them, by direct SQL. tearDown closes the storages' connections
 * before it drops the schema and restores the configuration.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.persist.db.DBManipulation;

import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the table designer's storages of an application (define new database tables for a
 * screen, and edit or delete a screen's tables): {@link ColumnStorage} creates a table with its
 * first column and adds, renames, changes and drops columns, {@link KeyStorage} adds the primary
 * and foreign keys, and both read them back from the application's database;
 * {@link TableStorage} comments and drops tables. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class TableDesignerStorageTest
{
	/** the application name. */
	private static final String APP = "tabledesignertest";
	
	/** the schema of the new tables. */
	private static final String SCHEMA = "tdtest";
	
	/** the JDBC URL. */
	private static String url;
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Runs a statement as the administrator.
	 * 
	 * @param pStatement the statement
	 * @throws Exception if the database fails
	 */
	private static void execute(String pStatement) throws Exception
	{
		// Each call opens its own administrator connection from the environment credentials. The
		// finally block closes it even when the statement fails.
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			dba.executeStatement(pStatement);
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Creates the empty schema and the configuration of an application with its datasource.
	 * 
	 * @throws Exception if the database or the configuration fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// Only host, user and password are required. Port and database fall back to 5432 and
		// postgres in the URL below.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// Dropping with CASCADE first removes a schema and its tables left by an earlier run, so
		// every run starts with an empty schema.
		execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		execute("CREATE SCHEMA " + SCHEMA);
		
		// A fresh temporary directory serves as the configuration base, so this application's
		// config.xml stands alone there.
		Path baseDir = Files.createTempDirectory("rad");
		
		// The directory name matches APP, which is the APPL_ID that every row() and condition
		// carries.
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// The datasource is named default, the same value that row(), ofTable and findTable use as
		// CONN_ID. Its URL and credentials are the administrator's.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <datasource><db><name>default</name><url>" + url + "</url>\n"
				         + "    <username>" + System.getenv("PGUSER") + "</username><password>" + System.getenv("PGPASSWORD") + "</password>\n"
				         + "  </db></datasource>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// The old value is kept so tearDown can put it back, or clear the property if there was
		// none.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// Cleanup runs after the property changes, so the configuration is read again from the new
		// base directory.
		Configuration.cleanup();
	}
	
	/**
	 * Drops the schema and restores the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// url is still null when the assumption in setUp skipped the class, and then there is
		// nothing to undo.
		if (url == null)
		{
			return;
		}
		
		// The connections the storages opened are closed before the schema is dropped, so none of
		// them still holds its tables.
		DBManipulation.closeAll();
		
		execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		// Cleanup runs again so the temporary configuration is not kept after the base directory
		// is restored.
		Configuration.cleanup();
	}
	
	/**
	 * Creates a row of a designer storage for a table of the application.
	 * 
	 * @param pTable the table
	 * @param pNamesAndValues the further column names and values, in pairs
	 * @return the row
	 */
	private static IBean row(String pTable, Object... pNamesAndValues)
	{
		// The four key columns name the application, the datasource, the schema and the table.
		Bean bean = new Bean();
		bean.put("APPL_ID", APP);
		bean.put("CONN_ID", "default");
		bean.put("TABLE_SCHEMA", SCHEMA);
		bean.put("TABLE_NAME", pTable);
		
		// Arguments are read in name and value pairs. An odd count fails at i + 1, and a name that
		// is not a String fails the cast. For example, row("orders", "NAME", "id") gives five
		// entries.
		for (int i = 0; i < pNamesAndValues.length; i += 2)
		{
			bean.put((String)pNamesAndValues[i], pNamesAndValues[i + 1]);
		}
		
		return bean;
	}
	
	/**
	 * Gets the condition that selects the rows of one table.
	 * 
	 * @param pTable the table
	 * @return the condition
	 */
	private static ICondition ofTable(String pTable)
	{
		// The four conditions together select exactly the rows row() builds for the same table.
		return new Equals("APPL_ID", APP).and(new Equals("CONN_ID", "default")).and(new Equals("TABLE_SCHEMA", SCHEMA)).and(new Equals("TABLE_NAME", pTable));
	}
	
	/**
	 * A master and a detail table are created as the table designer does it: the first column
	 * creates the table, a primary key and a foreign key to the master follow; the storages read
	 * the columns and keys back. A foreign key without its referenced table is refused.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCreateMasterAndDetailTable() throws Exception
	{
		ColumnStorage columns = new ColumnStorage();
		columns.open();
		
		KeyStorage keys = new KeyStorage();
		keys.open();
		
		// The first column insert creates each table, and the primary key follows only after its
		// column "id" exists.
		for (String table : new String[] {"orders", "items"})
		{
			// Precision 16 and scale 0 make "id" an integer-like number with auto increment.
			columns.insert(row(table, "NAME", "id", "TYPE", "BigDecimalDataType", "NULLABLE", "N", "AUTO_INCREMENT", "Y", 
					           "PRECISION", BigDecimal.valueOf(16), "SCALE", BigDecimal.ZERO));
			keys.insert(row(table, "CONSTRAINT_NAME", table + "_pk", "TYPE", "PK", "COLUMNS", "id"));
		}
		
		columns.insert(row("orders", "NAME", "title", "TYPE", "StringDataType", "NULLABLE", "Y", "AUTO_INCREMENT", "N", 
				           "LENGTH", BigDecimal.valueOf(40), "COMMENT", "Title of the order"));
		// "orders_id" uses the same type as "orders.id", so the foreign key inserted next can
		// reference it.
		columns.insert(row("items", "NAME", "orders_id", "TYPE", "BigDecimalDataType", "NULLABLE", "N", "AUTO_INCREMENT", "N", 
				           "PRECISION", BigDecimal.valueOf(16), "SCALE", BigDecimal.ZERO));
		// The foreign key comes last, after both tables exist and "orders" has its primary key.
		keys.insert(row("items", "CONSTRAINT_NAME", "items_orders_fk", "TYPE", "FK", "COLUMNS", "orders_id", 
				        "REF_TABLE_SCHEMA", SCHEMA, "REF_TABLE_NAME", "orders", "REF_COLUMNS", "id"));
		
		// Without REF_TABLE_SCHEMA, REF_TABLE_NAME and REF_COLUMNS the key is refused. The later
		// count of two keys shows nothing was added.
		assertThrows(DataSourceException.class, () -> keys.insert(row("items", "CONSTRAINT_NAME", "items_bad_fk", "TYPE", "FK", "COLUMNS", "orders_id")));
		
		// Columns come back in creation order, "id" before "title".
		List<IBean> orderColumns = columns.fetchBean(ofTable("orders"), null, 0, -1);
		
		assertEquals(2, orderColumns.size());
		assertEquals("id", orderColumns.get(0).get("NAME"));
		assertEquals("Y", orderColumns.get(0).get("AUTO_INCREMENT"));
		assertEquals("title", orderColumns.get(1).get("NAME"));
		assertEquals(BigDecimal.valueOf(40), orderColumns.get(1).get("LENGTH"));
		assertEquals("Title of the order", orderColumns.get(1).get("COMMENT"));
		
		List<IBean> itemKeys = keys.fetchBean(ofTable("items"), null, 0, -1);
		
		assertEquals(2, itemKeys.size());
		assertEquals("PK", itemKeys.get(0).get("TYPE"));
		assertEquals("id", itemKeys.get(0).get("COLUMNS"));
		assertEquals("FK", itemKeys.get(1).get("TYPE"));
		assertEquals("orders_id", itemKeys.get(1).get("COLUMNS"));
		assertEquals("orders", itemKeys.get(1).get("REF_TABLE_NAME"));
		assertEquals("id", itemKeys.get(1).get("REF_COLUMNS"));
	}
	
	/**
	 * A column of a table with data is edited as the table wizard does it: renamed, widened and
	 * commented in one update, with its values kept; another column is dropped.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testEditAndDropColumns() throws Exception
	{
		// The table is created by plain SQL with one row, so the storage edits a table it did not
		// create, and that row's value must survive.
		execute("CREATE TABLE " + SCHEMA + ".customers (id INTEGER PRIMARY KEY, name VARCHAR(20), fax VARCHAR(20))");
		execute("INSERT INTO " + SCHEMA + ".customers VALUES (1, 'Smith', '123')");
		
		ColumnStorage columns = new ColumnStorage();
		columns.open();
		
		// The fetched columns are id, name and fax in table order, so index 1 is name and index 2
		// is fax.
		List<IBean> before = columns.fetchBean(ofTable("customers"), null, 0, -1);
		
		IBean name = before.get(1);
		
		// TYPE is copied from the fetched row. The update then changes only the name, nullability,
		// a length widened from 20 to 60, and the comment.
		IBean changed = row("customers", "NAME", "last_name", "TYPE", name.get("TYPE"), "NULLABLE", "Y", "AUTO_INCREMENT", "N", 
				            "LENGTH", BigDecimal.valueOf(60), "COMMENT", "Family name");
		
		// The update takes the old row and the new row, and applies the rename, the new length and
		// the comment in that one call.
		columns.update(name, changed);
		columns.delete(before.get(2));
		
		List<IBean> after = columns.fetchBean(ofTable("customers"), null, 0, -1);
		
		// Two columns remain, id and last_name, with the renamed column still second.
		assertEquals(2, after.size());
		assertEquals("last_name", after.get(1).get("NAME"));
		assertEquals(BigDecimal.valueOf(60), after.get(1).get("LENGTH"));
		assertEquals("Family name", after.get(1).get("COMMENT"));
		
		// A separate administrator connection checks that the row's value is now found under the
		// new column name.
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			assertEquals("Smith", dba.executeSql("SELECT last_name FROM " + SCHEMA + ".customers").get(0));
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Gets the row of a table from the tables of the application's datasource.
	 * 
	 * @param pTables the table storage
	 * @param pTable the table
	 * @return the row, or <code>null</code> if the table is not listed
	 * @throws Exception if the fetch fails
	 */
	private static IBean findTable(TableStorage pTables, String pTable) throws Exception
	{
		// TableStorage names the table with SCHEMA and NAME, not TABLE_SCHEMA and TABLE_NAME, so
		// the loop matches those itself.
		for (IBean table : pTables.fetchBean(new Equals("APPL_ID", APP).and(new Equals("CONN_ID", "default")), null, 0, -1))
		{
			if (SCHEMA.equals(table.get("SCHEMA")) && pTable.equals(table.get("NAME")))
			{
				return table;
			}
		}
		
		return null;
	}
	
	/**
	 * A table gets its documentation comment and is dropped as the table wizards do it; the
	 * storage lists the table before and no longer after.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCommentAndDropTable() throws Exception
	{
		execute("CREATE TABLE " + SCHEMA + ".notes (id INTEGER PRIMARY KEY)");
		
		TableStorage tables = new TableStorage();
		tables.open();
		
		// The table must be listed here, because a null row would fail at table.get below.
		IBean table = findTable(tables, "notes");
		
		Bean commented = new Bean();
		
		// Only the identifying columns are copied and COMMENT is set, so the update changes
		// nothing but the comment.
		for (String column : new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME", "TYPE", "SOURCE"})
		{
			commented.put(column, table.get(column));
		}
		
		commented.put("COMMENT", "Notes of a customer");
		
		tables.update(table, commented);
		
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// obj_description with pg_class reads the table comment PostgreSQL stored for the
			// regclass of "tdtest.notes".
			assertEquals("Notes of a customer", dba.executeSql("SELECT obj_description('" + SCHEMA + ".notes'::regclass, 'pg_class')").get(0));
		}
		finally
		{
			dba.close();
		}
		
		// The row is fetched again, so the delete receives the row as it stands after the update.
		tables.delete(findTable(tables, "notes"));
		
		assertNull(findTable(tables, "notes"));
	}
	
}	// TableDesignerStorageTest
