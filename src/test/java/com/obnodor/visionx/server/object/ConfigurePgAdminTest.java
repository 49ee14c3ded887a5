package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.util.SharedUtil;

import jvx.rad.remote.MasterConnection;
import jvx.rad.type.bean.IBean;

/**
 * Tests the pgAdmin 4 server entry (Edit → PG Admin): the program's client calls
 * <code>resourceAccess.configurePgAdmin</code> with the datasource of the application, and the
 * server row of pgAdmin's database holds the datasource's host, port, database and user in the
 * columns of those names. Runs behind the licence gate, against PostgreSQL from <code>PGHOST</code>;
 * skipped without it.
 */
public class ConfigurePgAdminTest
{
	/** the schema of the repository users. */
	private static final String SCHEMA = "i17_pgadmin";
	
	/**
	 * Gives back the configuration directory and the licence state from before the test.
	 */
	@AfterEach
	public void tearDown()
	{
		GatePassed.restore();
	}
	
	/**
	 * Opens a connection to PostgreSQL.
	 * 
	 * @param pUrl the JDBC URL
	 * @return the connection
	 * @throws Exception if it can't be opened
	 */
	private static Connection open(String pUrl) throws Exception
	{
		return DriverManager.getConnection(pUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
	}
	
	/**
	 * Writes the pgAdmin entry of two datasources one after the other: the row holds the values of
	 * the last one, each in the column of its name, and the password stays out of the row.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testServerRow() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		try (Connection con = open(url); Statement stmt = con.createStatement())
		{
			stmt.execute("drop schema if exists " + SCHEMA + " cascade");
			stmt.execute("create schema " + SCHEMA);
			stmt.execute("create table " + SCHEMA + ".users (id serial primary key, username varchar(64), password varchar(64))");
			stmt.execute("insert into " + SCHEMA + ".users (username, password) values ('anna', 'secret')");
			stmt.execute("create view " + SCHEMA + ".v_accessrules as select username, cast(null as varchar(64)) as lifecyclename from " + SCHEMA + ".users");
		}
		
		Path home = GatePassed.installZone();
		
		try (Connection con = open(url); PreparedStatement stmt = con.prepareStatement("update " + SCHEMA + ".users set password = ?"))
		{
			stmt.setString(1, AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "secret"));
			stmt.executeUpdate();
		}
		
		GatePassed.useDatabase(url + "?currentSchema=" + SCHEMA, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.license();
		
		File pgAdminDb = new File(home.toFile(), "pgadmin4_visionx.db");
		
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + pgAdminDb.getAbsolutePath()); Statement stmt = con.createStatement())
		{
			stmt.execute("create table server (id integer primary key autoincrement, user_id integer not null, servergroup_id integer not null, "
					     + "name varchar(128) not null, host varchar(128), port integer, maintenance_db varchar(64), username varchar(64), "
					     + "password varchar(64), ssl_mode varchar(16), comment varchar(1024), save_password integer)");
		}
		
		MasterConnection con = GatePassed.connect("anna", "secret");
		
		try
		{
			for (String sUrl : new String[] {"jdbc:postgresql://dbhost:5433/orders", "jdbc:postgresql://shophost:6432/shop"})
			{
				IBean bean = SharedUtil.separateJdbcUrl(sUrl);
				bean.put("USERNAME", "shopuser");
				bean.put("PASSWORD", "shoppass");
				
				con.call("resourceAccess", "configurePgAdmin", pgAdminDb.getAbsolutePath(), "shop", bean);
			}
		}
		finally
		{
			con.close();
		}
		
		try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + pgAdminDb.getAbsolutePath()); 
			 Statement stmt = sqlite.createStatement();
			 ResultSet res = stmt.executeQuery("select * from server"))
		{
			assertTrue(res.next());
			
			assertEquals("shop", res.getString("name"));
			assertEquals("shophost", res.getString("host"));
			assertEquals(6432, res.getInt("port"));
			assertEquals("shop", res.getString("maintenance_db"));
			assertEquals("shopuser", res.getString("username"));
			assertNull(res.getString("password"));
			assertEquals("prefer", res.getString("ssl_mode"));
			assertEquals("VisionX", res.getString("comment"));
			assertEquals(1, res.getInt("save_password"));
			
			assertFalse(res.next());
		}
		finally
		{
			try (Connection pg = open(url); Statement stmt = pg.createStatement())
			{
				stmt.execute("drop schema if exists " + SCHEMA + " cascade");
			}
		}
	}
	
}	// ConfigurePgAdminTest
