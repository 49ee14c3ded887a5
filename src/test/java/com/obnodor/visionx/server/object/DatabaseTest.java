package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Tests the connection check of a datasource with {@link Database#testConnect(String, String, String)}
 * (job: the datasource catalogue's "check connection" before a datasource is kept): good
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
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		assertTrue(Database.testConnect(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD")));
		
		assertThrows(Exception.class, () -> Database.testConnect(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD") + "-wrong"));
		
		int port;
		
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		
		Exception ex = assertThrows(Exception.class, () -> Database.testConnect("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "postgres"));
		
		assertEquals("Host/Port not reachable!", ex.getMessage());
	}
	
}	// DatabaseTest
