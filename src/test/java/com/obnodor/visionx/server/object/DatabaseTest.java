/*
 * Checks the datasource helpers of Database against a live PostgreSQL server whose location and
 * credentials come from the environment. testConnect must accept good credentials and throw for a
 * wrong password or for a port where nothing listens. checkTablesExist must report whether a
 * schema holds every table listed in an XML structure file. Both tests build the same JDBC URL.
 * The second test creates its own schemas and drops them afterwards, so its result doesn't depend
 * on what the database already holds.
 */
package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.persist.db.DBManipulation;

/**
 * Tests the connection check of a datasource with {@link Database#testConnect(String, String, String)}
 * (the datasource catalogue's "check connection" before a datasource is kept): good
 * credentials connect, a wrong password and a host without a database are refused. Runs against
 * PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>,
 * <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class DatabaseTest
{
	/**
	 * A datasource with good credentials connects; a wrong password and a port without a database
	 * are refused with an error.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testConnect() throws Exception
	{
		// assumeTrue makes the test count as skipped rather than failed, so builds without a
		// database still pass. PGPORT and PGDATABASE are optional because the URL below falls back
		// to defaults for them.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		assertTrue(Database.testConnect(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD")));
		
		// Appending a suffix always yields a password that differs from the good one. Any
		// exception type satisfies the check.
		assertThrows(Exception.class, () -> Database.testConnect(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD") + "-wrong"));
		
		int port;
		
		// Binding port 0 lets the operating system pick a free port. The socket closes at the end
		// of the block, so nothing listens there when the connect is tried, and the expected
		// result is the unreachable message rather than a login error.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		
		Exception ex = assertThrows(Exception.class, () -> Database.testConnect("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "postgres"));
		
		assertEquals("Host/Port not reachable!", ex.getMessage());
	}
	
	/**
	 * The tables of a structure file exist in a schema that holds all of them, but not in a schema
	 * that holds only some of them.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCheckTablesExist() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		File structure = File.createTempFile("db_structure", ".xml");
		
		try
		{
			// Two tables, orders and items, are listed. j37_some below lacks items, so only
			// j37_all holds every listed table.
			Files.write(structure.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<export>\n"
					                         + "   <table name=\"orders\" name_quoted=\"false\"/>\n"
					                         + "   <table name=\"items\" name_quoted=\"false\"/>\n</export>\n").getBytes(StandardCharsets.UTF_8));
			
			// Dropping with CASCADE first removes schemas and tables that an earlier failed run
			// may have left, so the CREATE statements can't collide with them.
			GatePassed.execute(url, "DROP SCHEMA IF EXISTS j37_all CASCADE", "DROP SCHEMA IF EXISTS j37_some CASCADE", 
					           "CREATE SCHEMA j37_all", "CREATE TABLE j37_all.orders (id INTEGER)", "CREATE TABLE j37_all.items (id INTEGER)",
					           "CREATE SCHEMA j37_some", "CREATE TABLE j37_some.orders (id INTEGER)");
			
			// currentSchema in the URL makes that schema the connection's default, so the same
			// structure file is checked against each schema in turn.
			assertTrue(Database.checkTablesExist(DBManipulation.getDBManipulationFromUrlAndUsername(url + "?currentSchema=j37_all", 
					                                                                                System.getenv("PGUSER"), System.getenv("PGPASSWORD")), structure));
			assertFalse(Database.checkTablesExist(DBManipulation.getDBManipulationFromUrlAndUsername(url + "?currentSchema=j37_some", 
					                                                                                 System.getenv("PGUSER"), System.getenv("PGPASSWORD")), structure));
		}
		finally
		{
			// The finally block runs even when an assertion fails, so the temporary file and both
			// schemas are always removed.
			structure.delete();
			
			GatePassed.execute(url, "DROP SCHEMA IF EXISTS j37_all CASCADE", "DROP SCHEMA IF EXISTS j37_some CASCADE");
		}
	}
	
}	// DatabaseTest
