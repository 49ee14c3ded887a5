/*
 * Tests the server side of a user switch without a UI. setUp creates the repository and the
 * application databases, registers the application with two screens through NewApplicationTest and
 * points the zone at the repository. tearDown only drops them when setUp got past its assumption.
 * The test logs in as admin and writes users, roles, screens and links through RemoteDataBooks
 * whose master is an in-memory row. It then opens a connection per user with the bypass properties
 * set and checks which screens open. book() and switchUser() do what the designer and
 * UserSwitchTask do, and execute() runs the drops and creates on the postgres database.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;

/**
 * Tests the users and roles of an application and the test as another user: the VisionX
 * client writes two users with their roles and work screens through the books <code>dBUsers</code>,
 * <code>dBRoles</code>, <code>dBUserRoles</code>, <code>dBWorkScreens</code> and <code>dBRoleWorkScreens</code>
 * into the database of the application's security manager, and then reopens the application's
 * connection as <code>UserSwitchTask</code> does (bypass login with the client password of VisionX), so
 * each user opens only the screens of its roles. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class SwitchUserTest
{
	/** the repository database. */
	private static final String DATABASE = "j5_users";
	
	/** the database of the application. */
	private static final String APPDATABASE = "j5_usersapp";
	
	/** the application. */
	private static final String APP = "j5users";
	
	/** the JDBC URL of the database server, without database. */
	private static String server;
	
	/**
	 * Creates the repository, the application with the ProjX tables in its database and two work screens.
	 * 
	 * @throws Exception if the repository or the application can't be created
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// Ends in "/" so a database name can be appended, as "postgres" is in execute().
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Each database is dropped first, so remains of a failed earlier run do not stop "create
		// database".
		execute("drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE,
				"drop database if exists " + APPDATABASE + " with (force)", "create database " + APPDATABASE);
		
		NewApplicationTest.setUp();
		NewApplicationTest.createApplication(APP, server + APPDATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		NewApplicationTest.addWorkScreen(APP, "StockWorkScreen");
		
		// The application's database gets the ProjX tables that the dB* books read and write.
		new Database().createProjXAnsi(server + APPDATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
	}
	
	/**
	 * Drops the databases and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// server stays null when setUp's assumption skipped the class; then nothing was created
		// and there is nothing to drop.
		if (server != null)
		{
			// The configuration is given back before the databases are dropped.
			NewApplicationTest.tearDown();
			
			execute("drop database if exists " + DATABASE + " with (force)", "drop database if exists " + APPDATABASE + " with (force)");
		}
	}
	
	/**
	 * Anna (role sales) and Ben (role stock) are created with the screens of their roles; switched to
	 * each of them, the application opens the screen of the user's role and refuses the other one. A
	 * bypass login without the client password of VisionX is a normal login and refuses a wrong password.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSwitchUser() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();
			
			// One in-memory row supplies the master values: its APPL_ID and NAME become each
			// remote book's APPL_ID and CONN_ID, so every book works on the data source "default"
			// of j5users.
			MemDataBook dataSources = new MemDataBook();
			dataSources.setName("dataSources");
			dataSources.getRowDefinition().addColumnDefinition(new ColumnDefinition("APPL_ID"));
			dataSources.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			dataSources.open();
			dataSources.insert(false);
			dataSources.setValues(new String[] {"APPL_ID", "NAME"}, new Object[] {APP, "default"});
			dataSources.saveSelectedRow();
			
			RemoteDataBook users = book(dataSource, dataSources, "dBUsers");
			RemoteDataBook roles = book(dataSource, dataSources, "dBRoles");
			RemoteDataBook userRoles = book(dataSource, dataSources, "dBUserRoles");
			RemoteDataBook workScreens = book(dataSource, dataSources, "dBWorkScreens");
			RemoteDataBook roleWorkScreens = book(dataSource, dataSources, "dBRoleWorkScreens");
			
			// Each entry is user, role and screen name; anna, sales and Orders give the class
			// com.example.j5users.screens.OrdersWorkScreen.
			String[][] people = {{"anna", "sales", "Orders"}, {"ben", "stock", "Stock"}};
			
			for (String[] person : people)
			{
				users.insert(false);
				users.setValues(new String[] {"USERNAME", "PASSWORD", "ACTIVE", "CHANGE_PASSWORD"}, new Object[] {person[0], "secret", "Y", "N"});
				users.saveSelectedRow();
				
				roles.insert(false);
				roles.setValue("NAME", person[1]);
				roles.saveSelectedRow();
				
				// LIFECYCLENAME is the class name without "WorkScreen", the name
				// createSubConnection opens below.
				workScreens.insert(false);
				workScreens.setValues(new String[] {"CLASSNAME", "LIFECYCLENAME", "TEXT", "ENV_DESKTOP"}, 
						              new Object[] {"com.example." + APP + ".screens." + person[2] + "WorkScreen", 
						            		        "com.example." + APP + ".screens." + person[2], person[2], "Y"});
				workScreens.saveSelectedRow();
				
				// The user and the role are saved above first, so both IDs exist for the link
				// rows.
				userRoles.insert(false);
				userRoles.setValues(new String[] {"USER_ID", "ROLE_ID"}, new Object[] {users.getValue("ID"), roles.getValue("ID")});
				userRoles.saveSelectedRow();
				
				roleWorkScreens.insert(false);
				roleWorkScreens.setValues(new String[] {"ROLE_ID", "WOSC_ID"}, new Object[] {roles.getValue("ID"), workScreens.getValue("ID")});
				roleWorkScreens.saveSelectedRow();
			}
			
			// the user selection page lists the users of the security manager's data source
			users = book(dataSource, dataSources, "dBUsers");
			assertEquals(2, users.getRowCount());
			
			for (String[] person : people)
			{
				// "VisionX" is the client password of VisionX, which together with the bypass
				// properties lets the user in without its own password.
				MasterConnection app = switchUser(person[0], "VisionX");
				
				try
				{
					assertEquals(person[0], app.getUserName());
					
					SubConnection screen = app.createSubConnection("com.example." + APP + ".screens." + person[2]);
					screen.open();
					screen.close();
					
					// The screen of the other role: Stock for anna, Orders for ben.
					String other = "com.example." + APP + ".screens." + (person[2].equals("Orders") ? "Stock" : "Orders");
					assertThrows(SecurityException.class, () -> app.createSubConnection(other).open());
				}
				finally
				{
					app.close();
				}
			}
			
			// With any other password the login checks the user's own password: "wrong" is refused
			// and anna's "secret" is accepted.
			assertThrows(SecurityException.class, () -> switchUser("anna", "wrong"));
			
			switchUser("anna", "secret").close();
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Opens the application's connection for another user, as <code>UserSwitchTask</code> reopens it.
	 * 
	 * @param pUser the chosen user
	 * @param pPassword the password
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	private static MasterConnection switchUser(String pUser, String pPassword) throws Throwable
	{
		MasterConnection app = new MasterConnection(new DirectServerConnection());
		app.setApplicationName(APP);
		app.setAliveInterval(-1);
		// Both properties are set as strings; with the client password "VisionX" they make this a
		// bypass login.
		app.setProperty("client.visionx.bypasslogin", Boolean.TRUE.toString());
		app.setProperty("client.visionx.byvisionx", Boolean.TRUE.toString());
		app.setUserName(pUser);
		app.setPassword(pPassword);
		app.open();
		
		return app;
	}
	
	/**
	 * Opens a book of the application's database, the details of the selected data source, as the
	 * designer does.
	 * 
	 * @param pDataSource the data source of VisionX
	 * @param pDataSources the data sources of the application
	 * @param pName the book name
	 * @return the book with all rows
	 * @throws Exception if the book can't be opened
	 */
	private static RemoteDataBook book(RemoteDataSource pDataSource, MemDataBook pDataSources, String pName) throws Exception
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(pDataSource);
		book.setName(pName);
		// The book's APPL_ID and CONN_ID follow the selected master row's APPL_ID and NAME.
		book.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID"}, pDataSources, new String[] {"APPL_ID", "NAME"}));
		book.open();
		// fetchAll, so getRowCount counts every row and not only the first fetched block.
		book.fetchAll();
		
		return book;
	}
	
	/**
	 * Executes statements as the database administrator.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if a statement fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		// Connects to the postgres database, because PostgreSQL does not drop a database that the
		// connection is using.
		DBAccess dba = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			for (String statement : pStatements)
			{
				dba.executeStatement(statement);
			}
		}
		finally
		{
			// Closed even when a statement fails; any statements after the failing one are not
			// run.
			dba.close();
		}
	}
	
}	// SwitchUserTest
