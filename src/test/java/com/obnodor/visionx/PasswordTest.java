/*
 * Checks login and password change against a freshly built PostgreSQL repository. beforeAll
 * recreates the database and prepares the zone and licence through GatePassed. It then builds the
 * repository with Database.createVisionXAnsi, points the zone at it, and adds the user bert, whose
 * password is encrypted with the visionx zone's configuration. The test connects as admin and as
 * bert, changes bert's password over his open connection, and checks which passwords are accepted
 * afterwards. It ends by reading the stored value directly. afterAll restores the zone and drops
 * the database.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.remote.MasterConnection;

/**
 * Tests the login and logout of two users of the VisionX repository and the change of a password,
 * behind the licence gate, as the program's client connects. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped
 * without them.
 */
public class PasswordTest
{
	/** the repository database. */
	private static final String DATABASE = "j9_login";
	
	/** the JDBC URL of the database server, without database. */
	private static String server;
	
	/**
	 * Creates the repository with a second user and makes it the security manager's database.
	 * 
	 * @throws Exception if the repository can't be created
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		// Without host, user or password the whole class is skipped. PGPORT alone is optional and
		// falls back to 5432 below.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Runs on the postgres database, because a database can't drop itself while connected to
		// it. with (force) ends any sessions left on a database from an earlier run.
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		GatePassed.installZone();
		GatePassed.license(ProductFeature.Development);
		
		// Creates the repository tables, including the USERS rows that the insert below reads its
		// next ID from.
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		DBAccess dba = DBAccess.getDBAccess(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// max(ID) + 1 takes the next ID after the rows the repository was created with. The
			// password is encrypted by the same call that the test's final assertion compares
			// against.
			dba.executeStatement("insert into USERS (ID, USERNAME, PASSWORD) select max(ID) + 1, ?, ? from USERS", "bert", 
					             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "b1"));
		}
		finally
		{
			// Closed in finally so a failed insert doesn't leave the connection open.
			dba.close();
		}
	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		// server is set only after the assumption passed, so a skipped class neither restores the
		// zone nor drops anything.
		if (server != null)
		{
			GatePassed.restore();
			
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Two users log in and out; one changes the password: the new one logs in, the old one is refused,
	 * and a change with a wrong current password is refused and changes nothing.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testLoginAndChangePassword() throws Throwable
	{
		MasterConnection admin = GatePassed.connect("admin", "admin");
		MasterConnection bert = GatePassed.connect("bert", "b1");
		
		assertTrue(admin.isOpen());
		assertTrue(bert.isOpen());
		
		admin.close();
		
		assertFalse(admin.isOpen());
		
		// The current password must be given alongside the new one, and bert's connection is still
		// open at this point.
		bert.setNewPassword("b1", "b2");
		bert.close();
		
		assertFalse(bert.isOpen());
		
		GatePassed.connect("bert", "b2").close();
		
		// The old password is now refused, and the refusal comes from connect itself as a
		// SecurityException.
		assertThrows(SecurityException.class, () -> GatePassed.connect("bert", "b1"));
		
		MasterConnection again = GatePassed.connect("bert", "b2");
		
		try
		{
			// A wrong current password is refused. The connects below show that b3 was not stored
			// and b2 still works.
			assertThrows(SecurityException.class, () -> again.setNewPassword("wrong", "b3"));
		}
		finally
		{
			again.close();
		}
		
		assertThrows(SecurityException.class, () -> GatePassed.connect("bert", "b3"));
		GatePassed.connect("bert", "b2").close();
		
		DBAccess dba = DBAccess.getDBAccess(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// Holds only because encrypting b2 with the same zone configuration gives the same
			// value that was stored by the change.
			assertEquals(AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "b2"), 
					     dba.executeSql("select PASSWORD from USERS where USERNAME = ?", "bert").get(0));
		}
		finally
		{
			dba.close();
		}
	}
	
}	// PasswordTest
