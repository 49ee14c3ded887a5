/*
 * Drives the setup service the way the program does. A refused login supplies the data for a
 * configuration session, and over that session the install object's testConnection and
 * createVisionX are called with the administrator's PostgreSQL credentials. beforeAll and afterAll
 * drop the repository role and its database and remove the registered visionx security manager, so
 * each run starts without a repository. afterAll also calls GatePassed.restore to undo
 * installZone. Tests check the repository by reading its tables through DBAccess.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.visionx.server.security.VisionXDBSecurityManager;

import jvx.rad.remote.MasterConnection;
import jvx.rad.type.bean.Bean;

/**
 * Tests the first-time setup of VisionX as the program runs it: a refused login names the
 * life-cycle object {@link Setup} and the key of a configuration session, and the setup wizard's calls
 * go to its <code>install</code> object over such a session. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped
 * without them.
 */
public class SetupTest
{
	/** the repository user that the setup creates. */
	private static final String USER = "i12_setup";
	
	/** the JDBC URL of the administrator. */
	private static String adminUrl;
	
	/**
	 * Installs the zone with the program's security manager and life-cycle object.
	 * 
	 * @throws Exception if the zone can't be installed
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		adminUrl = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/postgres";
		
		GatePassed.installZone();
		
		// the security manager of an earlier run is forgotten
		Server.getInstance().getMonitoring().removeSecurityManager("visionx");
		
		// Dropped first so the setup finds no repository user or database left by an earlier run.
		dropUser();
	}
	
	/**
	 * Drops the repository user and its database, and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		// adminUrl is null when the assumption skipped beforeAll; then nothing was installed and
		// there is nothing to undo.
		if (adminUrl != null)
		{
			dropUser();
			
			GatePassed.restore();
			Server.getInstance().getMonitoring().removeSecurityManager("visionx");
		}
	}
	
	/**
	 * The setup's connection test answers for the administrator's password, and refuses a wrong one.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testConnection() throws Throwable
	{
		MasterConnection con = openSetup();
		
		try
		{
			// Passes the admin URL, user and password, the repository user, and false. The
			// returned Bean reports ISADMIN and a USERS list.
			Bean result = (Bean)con.call("install", "testConnection", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), USER, Boolean.FALSE);
			
			assertEquals(Boolean.TRUE, result.get("ISADMIN"));
			assertTrue(result.get("USERS") instanceof List);
			
			// the user of an existing repository
			result = (Bean)con.call("install", "testConnection", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), null, Boolean.TRUE);
			
			assertEquals(Boolean.TRUE, result.get("ISADMIN"));
			
			// A wrong password makes the call throw rather than return a result.
			assertThrows(Exception.class, () -> con.call("install", "testConnection", adminUrl, System.getenv("PGUSER"), "wrong", USER, Boolean.FALSE));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The setup creates the repository user, the VisionX repository in its new database, the data
	 * source of the VisionX configuration, through which the repository's administrator logs in, and the
	 * VisionX default admin data source.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testCreateVisionX() throws Throwable
	{
		MasterConnection con = openSetup();
		
		// the setup wizard installs the licence before it creates the repository
		GatePassed.license(ProductFeature.Development);
		
		try
		{
			// Creates the repository with USER as its owner. The connection is closed even when
			// the call fails.
			con.call("install", "createVisionX", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), null, USER, "i12pw", Boolean.TRUE);
		}
		finally
		{
			con.close();
		}
		
		// Configuration.cleanup runs before the zone's config is read, so the lookup below happens
		// after the setup's changes.
		Configuration.cleanup();
		
		DBCredentials cred = DBSecurityManager.getCredentials(Configuration.getApplicationZone("visionx").getConfig());
		
		// The zone's credentials now name the repository user the setup created.
		assertEquals(USER, cred.getUserName());
		
		DBAccess dba = DBAccess.getDBAccess(cred);
		dba.open();
		
		try
		{
			// The first row of USERS is admin, the user who later logs in.
			assertEquals("admin", dba.executeSql("select USERNAME from USERS").get(0));
			// the data types, with the content types that the spreadsheet import and the data pages look up
			List<Object> types = dba.executeSql("select NAME from DATATYPES");
			// 14 data types in all, of which the nine listed must be among them.
			assertEquals(14, types.size());
			assertTrue(types.containsAll(List.of("Text short", "Text long", "Textarea", "Textarea big", "Number", "Currency", "Date & Time", "Date", "Yes/No")), types.toString());
			// admin has an access rule for the AdminDataSource life-cycle object.
			assertTrue(dba.executeSql("select LIFECYCLENAME from V_ACCESSRULES where USERNAME = ?", "admin").contains("com.obnodor.visionx.screens.AdminDataSource"));
			// the repository's database is the VisionX default, where the new-application wizard creates databases
			assertEquals(List.of("VisionX"), dba.executeSql("select NAME from ADMIN_DATASOURCES where VISIONX = 'Y' and URL = ?", cred.getUrl()));
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Opens the configuration session of the setup, as the program does after a refused login.
	 * 
	 * @return the open connection to the setup's life-cycle object
	 * @throws Throwable if the login isn't refused for the setup or the connection fails
	 */
	static MasterConnection openSetup() throws Throwable
	{
		MasterConnection login = new MasterConnection(new DirectServerConnection());
		login.setApplicationName("visionx");
		login.setUserName("admin");
		login.setPassword("admin");
		login.setAliveInterval(-1);
		
		// This refusal is the expected path: its stack trace carries the session data, and any
		// other outcome fails here.
		SetupException refused = assertThrows(SetupException.class, () -> login.open());
		
		// The top frame's class becomes the life-cycle name, and its method name becomes the value
		// of client.configuration.
		StackTraceElement step = refused.getStackTrace()[0];
		
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("visionx");
		con.setLifeCycleName(step.getClassName());
		con.setProperty("client.configuration", step.getMethodName());
		con.setAliveInterval(-1);
		// A failure to open propagates to the calling test.
		con.open();
		
		return con;
	}
	
	/**
	 * Drops the repository user and its database.
	 * 
	 * @throws Exception if dropping fails
	 */
	private static void dropUser() throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// The database has the same name as the user. It is dropped before the role, and if
			// exists makes both statements pass when nothing is there.
			dba.executeStatement("drop database if exists " + USER + " with (force)");
			dba.executeStatement("drop role if exists " + USER);
		}
		finally
		{
			dba.close();
		}
	}
	
}	// SetupTest
