/*
 * Runs UserStorage against a live PostgreSQL server, where the storage works through an
 * administrator login given in each row. setUp and tearDown drop any leftover role and database of
 * the fixed user name. This runs around a single test that inserts the user, logs in as it to
 * create a table, lists it, has a change refused and deletes it. Every fetch carries the
 * administrator's URL and credentials as conditions.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.visionx.persist.db.DBManipulation;

import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the database users of an admin datasource with {@link UserStorage} (the datasource
 * catalogue's new database user for an application, and its removal): an insert creates a login
 * with its own database on PostgreSQL that the new user can work in, a fetch lists it and a delete
 * drops both. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class UserStorageTest
{
	/** the new database user. */
	private static final String USER = "vxusertest";
	
	/** the JDBC URL of the administrator. */
	private static String url;
	
	/**
	 * Drops the user and its database as the administrator.
	 * 
	 * @throws Exception if the database fails
	 */
	private static void dropUser() throws Exception
	{
		// The administrator connection is opened fresh for each cleanup, and the finally block
		// closes it.
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// The database is dropped before the role, because PostgreSQL refuses to drop a role
			// that still owns a database.
			dba.executeStatement("DROP DATABASE IF EXISTS " + USER);
			dba.executeStatement("DROP ROLE IF EXISTS " + USER);
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Removes a user left by an earlier run.
	 * 
	 * @throws Exception if the database fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// Leftovers of an earlier run are removed first, so the insert does not meet an existing
		// role or database.
		dropUser();
	}
	
	/**
	 * Removes the user.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// url stays null when the assumption skipped the class, and then nothing was created.
		if (url != null)
		{
			// The storage's connections are closed first, because PostgreSQL will not drop a
			// database that still has open sessions.
			DBManipulation.closeAll();
			
			dropUser();
		}
	}
	
	/**
	 * A new user of the admin datasource gets its own database to work in, is listed, and is
	 * dropped again; a user can't be changed.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCreateListAndDropUser() throws Exception
	{
		UserStorage users = new UserStorage();
		users.open();
		
		Bean bean = new Bean();
		// The row pairs the administrator's connection with the new user's name and password.
		bean.put("URL", url);
		bean.put("ADMIN_USERNAME", System.getenv("PGUSER"));
		bean.put("ADMIN_PASSWORD", System.getenv("PGPASSWORD"));
		bean.put("USERNAME", USER);
		bean.put("PASSWORD", "secret");
		
		// The created row reports the user and a URL whose last path part is the user's own
		// database, as the next assertion checks.
		IBean created = users.insert(bean);
		
		assertEquals(USER, created.get("USERNAME"));
		// The URL doubles as the assertion message, so a failure shows which database was
		// returned.
		assertTrue(((String)created.get("URL")).endsWith("/" + USER), (String)created.get("URL"));
		
		// Logging in with the new credentials and creating a table proves the user can work in
		// that database.
		DBAccess dba = DBAccess.getDBAccess((String)created.get("URL"), USER, "secret");
		dba.open();
		
		try
		{
			dba.executeStatement("CREATE TABLE orders (id INTEGER PRIMARY KEY)");
		}
		finally
		{
			dba.close();
		}
		
		// The administrator URL and credentials are conditions of every fetch, so the storage can
		// reach the server the users are listed from.
		ICondition admin = new Equals("URL", url).and(new Equals("ADMIN_USERNAME", System.getenv("PGUSER")))
				                                 .and(new Equals("ADMIN_PASSWORD", System.getenv("PGPASSWORD")));
		
		List<IBean> listed = users.fetchBean(admin.and(new Equals("USERNAME", USER)), null, 0, -1);
		
		assertEquals(1, listed.size());
		
		// Every column except PASSWORD is copied from the listed row, so the refused update is
		// only a password change.
		Bean changed = new Bean();
		
		for (String column : new String[] {"URL", "ADMIN_USERNAME", "ADMIN_PASSWORD", "USERNAME"})
		{
			changed.put(column, listed.get(0).get(column));
		}
		
		changed.put("PASSWORD", "other");
		
		assertThrows(DataSourceException.class, () -> users.update(listed.get(0), changed));
		
		// The delete removes the listed user. The following fetch, with the same conditions, then
		// finds no row.
		users.delete(listed.get(0));
		
		assertEquals(0, users.fetchBean(admin.and(new Equals("USERNAME", USER)), null, 0, -1).size());
	}
	
}	// UserStorageTest
