/*
 * Runs a client data book against a real PostgreSQL table through an in-process server, and only
 * does so when PGHOST, PGUSER and PGPASSWORD are set. setUpClass creates and seeds the table,
 * writes a config.xml for the application "persons" that names the nested security manager and
 * session classes, and points Configuration.basedir at a temporary directory. The test opens a
 * MasterConnection over a DirectServerConnection, and its RemoteDataBook named "persons" is served
 * by PersonSession.getPersons, which builds a DBStorage from the static url. tearDownClass drops
 * the table and restores the property, so the static url set in setup is shared state that every
 * later step relies on.
 */
package com.obnodor.rad.model.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;

/**
 * Tests a {@link RemoteDataBook} whose rows come from and go to a {@link DBStorage} on PostgreSQL, through a
 * {@link MasterConnection} over a {@link DirectServerConnection}, as a client screen works with its server storage.
 */
public class RemoteDataBookServerTest
{
	/** the table of the test. */
	private static final String TABLE = "RDB_SERVER_PERSON";

	/** the JDBC url, or <code>null</code> without a database. */
	private static String url;

	/** the previous configuration directory. */
	private static String previousBaseDir;

	/**
	 * Creates the table and the configuration of the test application.
	 * 
	 * @throws Exception if it fails
	 */
	@BeforeAll
	public static void setUpClass() throws Exception
	{
		// Without credentials setup returns early and url stays null, so the test is skipped and
		// teardown does nothing.
		if (System.getenv("PGHOST") == null || System.getenv("PGUSER") == null || System.getenv("PGPASSWORD") == null)
		{
			return;
		}

		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432")
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");

		DBAccess access = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		access.open();

		try
		{
			// Dropping first keeps the CREATE from failing on a table left behind by an earlier
			// run.
			access.executeStatement("DROP TABLE IF EXISTS " + TABLE);
			// SERIAL lets the database assign id to inserted rows that have none.
			access.executeStatement("CREATE TABLE " + TABLE + " (id SERIAL PRIMARY KEY, name VARCHAR(50) NOT NULL)");
			// Two seed rows, which is the count the test expects after its first fetchAll.
			access.executeStatement("INSERT INTO " + TABLE + " (name) VALUES (?), (?)", "Anna", "Bert");
		}
		finally
		{
			access.close();
		}

		// The directory name "persons" is the application name the test connects to.
		File fiApp = new File(Files.createTempDirectory("rad").toFile(), "apps/persons");
		fiApp.mkdirs();

		// Class.getName gives the binary names of the nested classes (Outer$Inner), which is the
		// form needed to load them by name.
		Files.write(new File(fiApp, "config.xml").toPath(),
				    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				     + "  <securitymanager><class>" + PersonSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + PersonSession.class.getName() + "</mastersession></lifecycle>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));

		// The earlier value is kept so teardown can put it back.
		previousBaseDir = System.getProperty("Configuration.basedir");
		// Two levels up from apps/persons is the temporary directory itself.
		System.setProperty("Configuration.basedir", fiApp.getParentFile().getParent());
		Configuration.cleanup();
	}

	/**
	 * Drops the table and restores the configuration directory.
	 * 
	 * @throws Exception if it fails
	 */
	@AfterAll
	public static void tearDownClass() throws Exception
	{
		// Setup created nothing, so there is nothing to drop or restore.
		if (url == null)
		{
			return;
		}

		DBAccess access = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		access.open();

		try
		{
			access.executeStatement("DROP TABLE IF EXISTS " + TABLE);
		}
		finally
		{
			access.close();
		}

		// System.setProperty throws NullPointerException on a null value, so an unset property is
		// cleared instead.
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
	 * The data book fetches the table's rows, inserts and updates rows that the storage writes to the
	 * database, and a bad column is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testFetchInsertUpdate() throws Throwable
	{
		// A missing database skips the test rather than failing it.
		assumeTrue(url != null, "PostgreSQL is not configured (PGHOST, PGUSER, PGPASSWORD)");

		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("persons");
		con.setUserName("admin");
		con.setPassword("secret");
		con.setAliveInterval(-1);
		con.open();

		try
		{
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();

			RemoteDataBook book = new RemoteDataBook();
			book.setDataSource(dataSource);
			book.setName("persons");
			book.open();

			// All rows are fetched so that getRowCount counts the two seed rows.
			book.fetchAll();
			assertEquals(2, book.getRowCount());

			book.insert(false);
			book.setValue("NAME", "Cora");
			book.saveSelectedRow();

			// Only Bert passes the filter, so row 0 is Bert.
			book.setFilter(new Equals("NAME", "Bert"));
			book.setSelectedRow(0);
			book.setValue("NAME", "Bernd");
			book.saveSelectedRow();

			assertThrows(ModelException.class, () -> book.getValue("NO_SUCH_COLUMN"));

			//what the storage wrote comes back from the database
			book.setFilter(null);
			// With the filter cleared, the reload reads the rows the storage wrote back to the
			// database.
			book.reload();
			book.fetchAll();

			// Anna, Bernd and Cora: Bert was renamed, so a search for him gives -1.
			assertEquals(3, book.getRowCount());
			assertTrue(book.searchNext(new Equals("NAME", "Bernd")) >= 0);
			assertTrue(book.searchNext(new Equals("NAME", "Cora")) >= 0);
			assertEquals(-1, book.searchNext(new Equals("NAME", "Bert")));
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * The life-cycle object of the test application: it serves the persons storage.
	 */
	public static class PersonSession extends GenericBean
	{
		/**
		 * Gets the storage of the persons, created once per session.
		 * 
		 * @return the storage
		 * @throws Exception if it can not be opened
		 */
		public DBStorage getPersons() throws Exception
		{
			// The storage is cached in the bean under "persons", so it is created and opened only
			// on the first call in a session.
			DBStorage storage = (DBStorage)get("persons");

			if (storage == null)
			{
				// Uses the static url that setUpClass set, so this works only after that setup has
				// run.
				DBAccess access = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				access.open();

				storage = new DBStorage();
				storage.setDBAccess(access);
				// Inserts and updates are written to the test table.
				storage.setWritebackTable(TABLE);
				storage.open();

				put("persons", storage);
			}

			return storage;
		}
	}

	/**
	 * The security manager of the test application: user admin with password secret.
	 */
	public static class PersonSecurityManager extends AbstractSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		public void validateAuthentication(ISession pSession) throws Exception
		{
			// Both the user name and the password must match; anything else throws
			// SecurityException.
			if (!"admin".equals(pSession.getUserName()) || !"secret".equals(pSession.getPassword()))
			{
				throw new SecurityException("Invalid user or password!");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void changePassword(ISession pSession) throws Exception
		{
			// Password changes are always refused.
			throw new SecurityException("Not allowed!");
		}

		/**
		 * {@inheritDoc}
		 */
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			// Each call returns a new DefaultAccessController.
			return new DefaultAccessController();
		}
	}

}	// RemoteDataBookServerTest
