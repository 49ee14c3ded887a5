/*
 * Runs integration tests of DBStorage and DBAccess against a live PostgreSQL database. setUpClass
 * builds the JDBC URL from environment variables, then creates a department table with two rows
 * and an employee table that references it. setUp opens one DBAccess per test and empties the
 * employee table, so every test starts with no employees. tearDown closes the access, and
 * tearDownClass drops both tables. When the variables are missing, url stays null, the assumption
 * in setUp skips every test, and tearDownClass does nothing. openEmployees binds a new DBStorage
 * to the shared access and to the employee table.
 */
package com.obnodor.rad.persist.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.StartsWithIgnoreCase;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.ISubStorage;
import jvx.rad.persist.MetaData;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests {@link DBStorage} and {@link DBAccess} against PostgreSQL on loopback. The connection comes from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and
 * <code>PGDATABASE</code>; without them the tests are skipped.
 */
public class DBStorageTest
{
	/** the department table. */
	private static final String DEPT = "persist_test_dept";

	/** the employee table. */
	private static final String EMP = "persist_test_emp";

	/** the JDBC URL, or <code>null</code> without database. */
	private static String url;

	/** the access used by a test. */
	private DBAccess dba;

	/**
	 * Creates the tables.
	 * 
	 * @throws Exception if the database fails
	 */
	@BeforeAll
	public static void setUpClass() throws Exception
	{
		String host = System.getenv("PGHOST");
		String port = System.getenv("PGPORT");
		String database = System.getenv("PGDATABASE");

		// Port and database are optional and get defaults below. Without a host, user or password
		// the method returns early and url stays null.
		if (host == null || System.getenv("PGUSER") == null || System.getenv("PGPASSWORD") == null)
		{
			return;
		}

		url = "jdbc:postgresql://" + host + ":" + (port != null ? port : "5432") + "/" + (database != null ? database : "postgres");

		DBAccess access = createAccess();

		try
		{
			// The employee table goes first because its foreign key references the department
			// table. PostgreSQL refuses to drop a referenced table without CASCADE.
			access.executeStatement("DROP TABLE IF EXISTS " + EMP);
			access.executeStatement("DROP TABLE IF EXISTS " + DEPT);
			access.executeStatement("CREATE TABLE " + DEPT + " (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL)");
			// SERIAL lets an insert with a null ID get a generated key. The DEFAULT and the CHECK
			// list give the storage the default and allowed values that testMetaData expects.
			access.executeStatement("CREATE TABLE " + EMP + " (id SERIAL PRIMARY KEY, name VARCHAR(50) NOT NULL, "
					                + "dept_id INTEGER REFERENCES " + DEPT + " (id), active CHAR(1) DEFAULT 'Y' CHECK (active IN ('Y', 'N')))");
			// The values go in as parameters. The tests rely on department 1 being Sales and
			// department 2 being Support.
			access.executeStatement("INSERT INTO " + DEPT + " (id, name) VALUES (?, ?), (?, ?)", Integer.valueOf(1), "Sales", Integer.valueOf(2), "Support");
		}
		finally
		{
			// The connection is closed in finally so it is released even when a statement fails.
			access.close();
		}
	}

	/**
	 * Drops the tables.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDownClass() throws Exception
	{
		// A null url means setUpClass returned early, so there are no tables to drop.
		if (url != null)
		{
			DBAccess access = createAccess();

			try
			{
				access.executeStatement("DROP TABLE IF EXISTS " + EMP);
				access.executeStatement("DROP TABLE IF EXISTS " + DEPT);
			}
			finally
			{
				access.close();
			}
		}
	}

	/**
	 * Creates an open access.
	 * 
	 * @return the access
	 * @throws DataSourceException if it can not be opened
	 */
	private static DBAccess createAccess() throws DataSourceException
	{
		// The credentials are read from the environment on every call. The url must already be set
		// by setUpClass.
		DBAccess access = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		access.open();

		return access;
	}

	/**
	 * Opens the access and empties the employees.
	 * 
	 * @throws Exception if the database fails
	 */
	@BeforeEach
	public void setUp() throws Exception
	{
		// assumeTrue marks the test as skipped, not failed, when no database is configured.
		assumeTrue(url != null, "PostgreSQL is not configured (PGHOST, PGUSER, PGPASSWORD)");

		dba = createAccess();
		// Only the employees are removed; the two departments from setUpClass stay. All counts in
		// the tests therefore refer to rows the test itself inserted.
		dba.executeStatement("DELETE FROM " + EMP);
	}

	/**
	 * Closes the access.
	 */
	@AfterEach
	public void tearDown()
	{
		if (dba != null)
		{
			dba.close();
		}
	}

	/**
	 * Creates an open storage of the employees.
	 * 
	 * @return the storage
	 * @throws DataSourceException if it can not be opened
	 */
	private DBStorage openEmployees() throws DataSourceException
	{
		DBStorage storage = new DBStorage();
		// The access and the writeback table are set before open, which reads the table's meta
		// data. testErrors shows that a storage that was never opened refuses to fetch.
		storage.setDBAccess(dba);
		storage.setWritebackTable(EMP);
		storage.open();

		return storage;
	}

	/**
	 * The access picks the PostgreSQL access for its URL and reads keys and foreign keys.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAccessMetaData() throws Exception
	{
		// getDBAccess chooses the subclass from the URL.
		assertTrue(dba instanceof PostgreSQLDBAccess);

		// Null catalog and schema are passed. Key columns keep the database name in lower case as
		// the real name, and carry an upper-case name.
		Key pk = dba.getPrimaryKey(null, null, EMP);

		assertNotNull(pk);
		assertEquals(1, pk.getColumns().length);
		assertEquals("id", pk.getColumns()[0].getRealName());
		assertEquals("ID", pk.getColumns()[0].getName());

		List<ForeignKey> fks = dba.getForeignKeys(null, null, EMP);

		assertEquals(1, fks.size());
		assertEquals(DEPT, fks.get(0).getPKTable().getRealName());
		// Foreign-key column names are upper-cased in the same way as primary-key columns.
		assertEquals("DEPT_ID", fks.get(0).getFKColumns()[0].getName());
		assertEquals("ID", fks.get(0).getPKColumns()[0].getName());

		// The map of default values is keyed by the upper-case column name. It holds Y, taken from
		// the DEFAULT clause.
		assertEquals("Y", dba.getDefaultValues(null, null, EMP).get("ACTIVE"));

		// A mixed-case name is double-quoted, while a lower-case name stays as it is. removeQuotes
		// strips the quotes from each part of a dotted name.
		assertEquals("\"Mixed\"", dba.quote("Mixed"));
		assertEquals("lower", dba.quote("lower"));
		assertEquals("a.b", DBAccess.removeQuotes("\"a\".\"b\""));
	}

	/**
	 * The storage describes the table: columns, primary key, nullability, size, default and allowed values,
	 * and the link of the foreign key to a sub storage, with the referenced name joined (not written).
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMetaData() throws Exception
	{
		DBStorage storage = openEmployees();

		try
		{
			MetaData md = storage.getMetaData();

			// DEPT_NAME is not a column of the table. The storage adds it for the foreign key, as
			// the NAME column of the referenced department.
			assertArrayEquals(new String[] {"ID", "NAME", "DEPT_ID", "ACTIVE", "DEPT_NAME"}, md.getColumnNames());
			assertArrayEquals(new String[] {"ID"}, md.getPrimaryKeyColumnNames());

			ColumnMetaData name = md.getColumnMetaData("NAME");

			assertFalse(name.isNullable());
			// The precision comes from VARCHAR(50), and auto increment on ID comes from SERIAL.
			assertEquals(50, name.getPrecision());
			assertTrue(md.getColumnMetaData("ID").isAutoIncrement());

			ColumnMetaData active = md.getColumnMetaData("ACTIVE");

			assertEquals("Y", active.getDefaultValue());
			// The allowed values are the IN list of the CHECK constraint, in the order written.
			assertArrayEquals(new Object[] {"Y", "N"}, active.getAllowedValues());

			StorageReferenceDefinition link = md.getColumnMetaData("DEPT_ID").getLinkReference();

			assertNotNull(link);
			// The referenced storage is named by SUBSTORAGE_PREFIX plus the table name. The link
			// pairs DEPT_ID with ID and DEPT_NAME with NAME, and both columns share the one link
			// object.
			assertEquals(DBStorage.SUBSTORAGE_PREFIX + DEPT, link.getReferencedStorage());
			assertArrayEquals(new String[] {"DEPT_ID", "DEPT_NAME"}, link.getColumnNames());
			assertArrayEquals(new String[] {"ID", "NAME"}, link.getReferencedColumnNames());
			assertSame(link, md.getColumnMetaData("DEPT_NAME").getLinkReference());
			assertFalse(md.getColumnMetaData("DEPT_NAME").isWritable());

			// The map of sub storages is keyed by the plain table name, without the prefix.
			ISubStorage sub = storage.getSubStorages().get(DEPT);

			assertNotNull(sub);
			assertArrayEquals(new String[] {"ID", "NAME"}, sub.getMetaData().getColumnNames());
			// Two departments give three entries, because fetch appends a null end marker after
			// the last row.
			assertEquals(3, sub.fetch(null, null, 0, -1).size());
		}
		finally
		{
			storage.close();
		}
	}

	/**
	 * Storages of the same table share cached meta data, but each gets its own copy to change.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMetaDataCache() throws Exception
	{
		DBStorage first = openEmployees();
		// Changing the meta data of the first storage must not show in the second. So the shared
		// cache hands each storage its own copy.
		first.getMetaData().removeFeature(MetaData.Feature.WriteBack);

		DBStorage second = openEmployees();

		try
		{
			assertTrue(second.getMetaData().isSupported(MetaData.Feature.WriteBack));
			assertArrayEquals(first.getMetaData().getColumnNames(), second.getMetaData().getColumnNames());

			// Clearing both the storage-level cache and the access-level cache makes the third
			// storage read the meta data from the database again.
			com.obnodor.rad.persist.AbstractCachedStorage.removeMetaData(DBStorage.class.getName());
			DBAccess.clearMetaData();

			DBStorage third = openEmployees();

			assertArrayEquals(new String[] {"ID"}, third.getMetaData().getPrimaryKeyColumnNames());

			third.close();
		}
		finally
		{
			first.close();
			second.close();
		}
	}

	/**
	 * A storage opened again with the cached meta data opens the sub storage of its link on the referenced table,
	 * whose name ends in a digit.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMetaDataCacheLinkedTable() throws Exception
	{
		try
		{
			// The referenced table name ends in a digit, and the member table has a foreign key to
			// it.
			dba.executeStatement("CREATE TABLE persist_test_unit2 (id INTEGER PRIMARY KEY, name VARCHAR(40))");
			dba.executeStatement("CREATE TABLE persist_test_member (id INTEGER PRIMARY KEY, unit_id INTEGER REFERENCES persist_test_unit2 (id))");

			// The first pass reads the meta data from the database, and the second uses the cached
			// copy. Both passes must open the sub storage with ID and NAME.
			for (int i = 0; i < 2; i++)
			{
				DBStorage storage = new DBStorage();
				storage.setDBAccess(dba);
				storage.setWritebackTable("persist_test_member");
				storage.open();

				assertArrayEquals(new String[] {"ID", "NAME"}, storage.getSubStorages().get("persist_test_unit2").getMetaData().getColumnNames());

				storage.close();
			}
		}
		finally
		{
			// The member table is dropped first because of its foreign key.
			dba.executeStatement("DROP TABLE IF EXISTS persist_test_member");
			dba.executeStatement("DROP TABLE IF EXISTS persist_test_unit2");
		}
	}

	/**
	 * Insert returns the generated key, fetch filters and sorts (with the end marker after the last row),
	 * update and delete find the row by its primary key.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFetchInsertUpdateDelete() throws Exception
	{
		DBStorage storage = openEmployees();

		try
		{
			// A row is laid out as ID, NAME, DEPT_ID, ACTIVE, DEPT_NAME. A null ID lets the SERIAL
			// sequence assign the key, and department ids are passed as BigDecimal.
			Object[] anna = storage.insert(new Object[] {null, "Anna", BigDecimal.valueOf(1), "Y"});

			assertNotNull(anna[0]);
			assertEquals("Anna", anna[1]);
			// the joined name of the department is read back
			assertEquals("Sales", anna[4]);

			storage.insert(new Object[] {null, "Albert", BigDecimal.valueOf(2), "Y"});
			storage.insert(new Object[] {null, "Bert", BigDecimal.valueOf(1), "Y"});

			Object[] ada = storage.insert(new Object[] {null, "Ada", BigDecimal.valueOf(1), null});

			// the default of the database is read back
			assertEquals("Y", ada[3]);

			// After the four inserts (Anna 1, Albert 2, Bert 1, Ada 1), the names starting with a
			// are Anna, Albert and Ada. Excluding department 2 removes Albert. A descending sort
			// gives Anna, Ada and then the null end marker.
			List<Object[]> rows = storage.fetch(new And(new LikeIgnoreCase("NAME", "a*"), new Not(new Equals("DEPT_ID", BigDecimal.valueOf(2)))),
					                            new SortDefinition(false, "NAME"), 0, -1);

			assertEquals(3, rows.size());
			assertEquals("Anna", rows.get(0)[1]);
			assertEquals("Ada", rows.get(1)[1]);
			assertNull(rows.get(2));

			// paging: the end marker comes only with the last row
			SortDefinition byName = new SortDefinition("NAME");

			// Sorted by name the rows are Ada, Albert, Anna, Bert. The first page of two has no
			// end marker because more rows follow. The page starting at index 2 reaches the last
			// row, so it ends with null.
			List<Object[]> first = storage.fetch(null, byName, 0, 2);

			assertEquals(2, first.size());
			assertEquals("Ada", first.get(0)[1]);
			assertNotNull(first.get(1));

			List<Object[]> rest = storage.fetch(null, byName, 2, 2);

			assertEquals(3, rest.size());
			assertEquals("Anna", rest.get(0)[1]);
			assertEquals("Bert", rest.get(1)[1]);
			assertNull(rest.get(2));

			// Department 1 holds Anna, Bert and Ada.
			assertEquals(3, storage.getEstimatedRowCount(new Equals("DEPT_ID", BigDecimal.valueOf(1))));

			// texts for number columns are compared as numbers, like conditions on numbers as texts
			assertEquals(2, storage.fetch(new Equals("ID", anna[0].toString()), null, 0, -1).size());
			assertEquals(4, storage.fetch(new StartsWithIgnoreCase("DEPT_ID", "1"), null, 0, -1).size());

			// The clone keeps anna unchanged as the old row, which update uses to find the record
			// by its primary key.
			Object[] changed = anna.clone();
			changed[1] = "Anne";

			Object[] updated = storage.update(anna, changed);

			assertEquals("Anne", updated[1]);
			// refetchRow needs only the primary key; the other values can be null.
			assertEquals("Anne", storage.refetchRow(new Object[] {anna[0], null, null, null})[1]);

			storage.delete(updated);

			assertNull(storage.refetchRow(updated));
			// After the delete, three of the four employees remain.
			assertEquals(3, storage.getEstimatedRowCount(null));
		}
		finally
		{
			storage.close();
		}
	}

	/**
	 * Values are written as parameters: quotes in texts are data, not SQL.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testValuesAreParameters() throws Exception
	{
		DBStorage storage = openEmployees();

		try
		{
			// The text contains a quote, a parenthesis, a semicolon and a DROP statement.
			String name = "O'Brien'); DROP TABLE " + DEPT + "; --";

			// DEPT_ID is nullable, so null is accepted. N satisfies the CHECK list.
			storage.insert(new Object[] {null, name, null, "N"});

			List<Object[]> rows = storage.fetch(new Equals("NAME", name), null, 0, -1);

			assertEquals(2, rows.size());
			assertEquals(name, rows.get(0)[1]);
			// The department count is still 2, so the text was stored as data and never executed.
			// COUNT comes back as a BigDecimal.
			assertEquals(BigDecimal.valueOf(2), dba.executeSql("SELECT COUNT(*) FROM " + DEPT).get(0));
		}
		finally
		{
			storage.close();
		}
	}

	/**
	 * Listeners before insert and update may change the row; beans are written and fetched.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testBeansAndTriggers() throws Exception
	{
		DBStorage storage = openEmployees();

		try
		{
			// The listener is registered by object and method name, so doUpperName is called with
			// the event before each insert.
			storage.eventBeforeInsert().addListener(this, "doUpperName");

			Bean bean = new Bean();
			bean.put("NAME", "carl");
			bean.put("DEPT_ID", BigDecimal.valueOf(2));

			// The bean has no ID and no ACTIVE, so the database fills both.
			IBean inserted = storage.insert(bean);

			assertEquals("CARL", inserted.get("NAME"));

			IBean fetched = storage.fetchBean(new Equals("ID", inserted.get("ID")));

			assertEquals("CARL", fetched.get("NAME"));
			// The bean list holds just the one employee. No null end marker is counted here,
			// unlike the array fetches.
			assertEquals(1, storage.fetchBean(null, null, 0, -1).size());
		}
		finally
		{
			storage.close();
		}
	}

	/**
	 * Upper cases the name of the new row.
	 * 
	 * @param pEvent the storage event
	 */
	public void doUpperName(com.obnodor.rad.persist.event.StorageEvent pEvent)
	{
		// getNew is the row about to be inserted, so changing it changes what is written.
		pEvent.getNew().put("NAME", ((String)pEvent.getNew().get("NAME")).toUpperCase());
	}

	/**
	 * A table that does not exist fails to open with a {@link DataSourceException}; a closed storage refuses
	 * to fetch.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testErrors() throws Exception
	{
		DBStorage storage = new DBStorage();
		storage.setDBAccess(dba);
		storage.setWritebackTable("persist_test_missing");

		// Opening a table that does not exist fails with DataSourceException.
		assertThrows(DataSourceException.class, () -> storage.open());

		DBStorage closed = new DBStorage();
		closed.setDBAccess(dba);
		closed.setWritebackTable(EMP);

		// This storage was never opened, so fetch is refused.
		assertThrows(DataSourceException.class, () -> closed.fetch(null, null, 0, -1));

		assertThrows(DataSourceException.class, () -> DBAccess.getDBAccess((String)null));
	}
}
