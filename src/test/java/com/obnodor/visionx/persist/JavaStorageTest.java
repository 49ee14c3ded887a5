/*
 * Each test creates a throwaway PostgreSQL database, makes an application with a work screen
 * through NewApplicationTest, and logs in. It then edits the screen's code through remote books
 * joined by master references to a local screen row or to the selected life-cycle object row.
 * After each save it reads the generated client or server source from disk and checks what was
 * added, changed or removed, then builds the application and expects no errors. Cleanup runs in
 * nested finally blocks: the connection closes first, then the application teardown runs, then the
 * database is dropped and the admin connection is closed.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.type.bean.Bean;

/**
 * Tests the actions, events and server actions of a work screen through the books that the
 * designer's action editor saves: <code>workScreenMembers</code>, <code>workScreenMemberEvents</code>,
 * <code>workScreenActions</code>, <code>workScreenImports</code> and <code>lifeCycleObjectActions</code>,
 * and the <code>procedures</code> that the server action offers, of the VisionX session, over the client's connection, joined as <code>AbstractVisionX</code> joins
 * them. The application is made as in {@link NewApplicationTest}. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code> (the
 * repository of the login); skipped without them.
 */
public class JavaStorageTest
{
	/** the application. */
	private static final String APP = "j4act";
	
	/**
	 * Two buttons get an action with an event each and a server action in the screen's life-cycle
	 * object, which gets an import and loses it again; an action whose body doesn't parse is refused
	 * and leaves the source as it was; one action is changed, the other removed with its event, and
	 * the application builds. The two functions of a data source are listed as procedures.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDefineActions() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// The base URL ends with a slash, so the database name is appended to it; PGPORT defaults
		// to 5432.
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Connects to the postgres database, since a database can't be dropped or created from a
		// connection to itself.
		DBAccess admin = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		admin.open();
		// WITH (FORCE) ends other sessions on the database, so a leftover from an earlier run can
		// still be dropped.
		admin.executeStatement("DROP DATABASE IF EXISTS j4_actions WITH (FORCE)");
		admin.executeStatement("CREATE DATABASE j4_actions");
		
		// the procedures that a server action may call
		DBAccess dba = DBAccess.getDBAccess(server + "j4_actions", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		// Two SQL functions, add_tax(numeric, numeric) returning numeric and greet(varchar)
		// returning varchar; the procedures book at the end must list exactly these two.
		dba.executeStatement("create function add_tax(amount numeric, rate numeric) returns numeric as $$ select amount * (1 + rate) $$ language sql");
		dba.executeStatement("create function greet(who varchar) returns varchar as $$ select 'Hi ' || who $$ language sql");
		dba.close();
		
		try
		{
			NewApplicationTest.setUp();
			NewApplicationTest.createApplication(APP);
			NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
			
			// a data source of the application, as the data source wizard adds it
			DataSourceStorage dataSources = new DataSourceStorage();
			dataSources.setSecurityEnabled(true);
			dataSources.open();
			// The datasource is named shop and points at the test database itself, with
			// SECURITYMANAGER N; its name is the CONN_ID that the procedures book joins on further
			// down.
			dataSources.insert(bean("APPL_ID", APP, "NAME", "shop", "URL", server + "j4_actions", "USERNAME", System.getenv("PGUSER"), 
					                "PASSWORD", System.getenv("PGPASSWORD"), "SECURITYMANAGER", "N"));
			
			// The repository tables go into the same database and the login is pointed there, so
			// the connect with admin below runs against this database.
			Database.createVisionXAnsi(server + "j4_actions", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			GatePassed.useDatabase(server + "j4_actions", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			MasterConnection con = GatePassed.connect("admin", "admin");
			
			try
			{
				// as EmbeddedApplication builds the application when it opens
				con.call("resourceAccess", "build", APP, Boolean.TRUE);
				
				RemoteDataSource dataSource = new RemoteDataSource(con);
				dataSource.open();
				
				// the selected work screen (the work screen list checks the licence file)
				MemDataBook screens = new MemDataBook();
				screens.setName("workScreens");
				screens.getRowDefinition().addColumnDefinition(new ColumnDefinition("APPL_ID"));
				screens.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLASSNAME"));
				screens.open();
				screens.insert(false);
				// Only APPL_ID and CLASSNAME are set, because they are the master columns every
				// screen book joins on.
				screens.setValues(new String[] {"APPL_ID", "CLASSNAME"}, new Object[] {APP, "com.example." + APP + ".screens.OrdersWorkScreen"});
				screens.saveSelectedRow();
				
				RemoteDataBook members = book(dataSource, "workScreenMembers", screens, "APPL_ID", "CLASSNAME");
				// Events join members on four columns, so each event belongs to the member row
				// selected when it is saved.
				RemoteDataBook events = book(dataSource, "workScreenMemberEvents", members, "APPL_ID", "CLASSNAME", "METHOD", "NAME");
				RemoteDataBook actions = book(dataSource, "workScreenActions", screens, "APPL_ID", "CLASSNAME");
				RemoteDataBook imports = book(dataSource, "workScreenImports", screens, "APPL_ID", "CLASSNAME");
				
				RemoteDataBook lcos = new RemoteDataBook();
				lcos.setDataSource(dataSource);
				lcos.setName("lifeCycleObjects");
				lcos.open();
				// searchNext gives the row index or -1; the APPL_ID assertion below is what shows
				// that the object was found.
				lcos.setSelectedRow(lcos.searchNext(new Equals("CLASSNAME", "com.example." + APP + ".screens.Orders")));
				
				assertEquals(APP, lcos.getValue("APPL_ID"));
				
				RemoteDataBook serverActions = book(dataSource, "lifeCycleObjectActions", lcos, "APPL_ID", "CLASSNAME");
				RemoteDataBook serverImports = book(dataSource, "lifeCycleObjectImports", lcos, "APPL_ID", "CLASSNAME");
				
				// For each button, the member is saved first, so it is the selected master row
				// when its event is saved at the end of the loop.
				for (String name : new String[] {"Save", "Print"})
				{
					members.insert(false);
					members.setValues(new String[] {"NAME", "TYPE", "CONSTRUCTOR"}, new Object[] {"button" + name, "jvx.rad.genui.component.UIButton", "new UIButton()"});
					members.saveSelectedRow();
					
					serverActions.insert(false);
					serverActions.setValues(new String[] {"NAME", "RETURN", "SOURCE", "DESCRIPTION"}, 
							                new Object[] {"count" + name, "int", "return " + name.length() + ";", "Counts."});
					serverActions.saveSelectedRow();
					
					actions.insert(false);
					actions.setValues(new String[] {"NAME", "PARAMETERS", "EXCEPTION", "SOURCE", "DESCRIPTION"}, 
							          new Object[] {"doButton" + name, "UIActionEvent pEvent", "Throwable", "getConnection().callAction(\"count" + name + "\");", "Runs."});
					actions.saveSelectedRow();
					
					events.insert(false);
					// ACTION holds the method name as a quoted Java literal, the form it takes in
					// the generated addListener call.
					events.setValues(new String[] {"EVENT", "ACTION"}, new Object[] {"action", "\"doButton" + name + "\""});
					events.saveSelectedRow();
				}
				
				imports.insert(false);
				// Adds the import for the UIActionEvent parameter used by both actions.
				imports.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
				imports.saveSelectedRow();
				
				// an import of the life-cycle object is added and removed again
				File lco = new File(AppManager.getInstance(APP).getServerSourceDir(), "com/example/" + APP + "/screens/Orders.java");
				
				serverImports.insert(false);
				serverImports.setValue("IMPORT", "java.util.concurrent.TimeUnit");
				serverImports.saveSelectedRow();
				
				assertTrue(read(lco).contains("import java.util.concurrent.TimeUnit;"), read(lco));
				
				// delete only marks the selected import; saveAllRows writes the removal to the
				// source.
				serverImports.delete();
				serverImports.saveAllRows();
				
				assertFalse(read(lco).contains("import java.util.concurrent.TimeUnit;"), read(lco));
				
				String screen = read(new File(AppManager.getInstance(APP).getClientSourceDir(), "com/example/" + APP + "/screens/OrdersWorkScreen.java"));
				
				assertTrue(screen.contains("buttonSave.eventAction().addListener(this, \"doButtonSave\");") 
						   && screen.contains("public void doButtonPrint(UIActionEvent pEvent) throws Throwable"), screen);
				assertTrue(read(new File(AppManager.getInstance(APP).getServerSourceDir(), "com/example/" + APP + "/screens/Orders.java")).contains("public int countPrint()"));
				
				// a body that isn't Java
				actions.insert(false);
				// A body that doesn't parse; the save is expected to fail with the cause text
				// asserted below.
				actions.setValues(new String[] {"NAME", "SOURCE"}, new Object[] {"doBroken", "if (;"});
				
				ModelException error = assertThrows(ModelException.class, () -> actions.saveSelectedRow());
				assertTrue(String.valueOf(error.getCause()).contains("Action hasn't a correct Java function body"), error.toString());
				
				// Discards the refused row, so it isn't sent again with later saves; the search
				// for doBroken after the reload confirms it was never stored.
				actions.restoreSelectedRow();
				
				// the print button saves too, the save button's event and action are removed
				actions.setSelectedRow(actions.searchNext(new Equals("NAME", "doButtonPrint")));
				// The two statements are expected to appear in the source on separate lines, each
				// indented by two tabs.
				actions.setValue("SOURCE", "getConnection().callAction(\"countSave\");\ngetConnection().callAction(\"countPrint\");");
				actions.saveSelectedRow();
				
				// Selecting buttonSave limits events to that member, so the delete removes its
				// action event.
				members.setSelectedRow(members.searchNext(new Equals("NAME", "buttonSave")));
				events.delete();
				actions.setSelectedRow(actions.searchNext(new Equals("NAME", "doButtonSave")));
				actions.delete();
				// Both deletes stay pending until these saves run; events are written before
				// actions.
				events.saveAllRows();
				actions.saveAllRows();
				
				// Reloading from the server means the -1 checks see the stored rows, not the
				// client's state.
				actions.reload();
				
				assertEquals(-1, actions.searchNext(new Equals("NAME", "doButtonSave")));
				assertEquals(-1, actions.searchNext(new Equals("NAME", "doBroken")));
				
				screen = read(new File(AppManager.getInstance(APP).getClientSourceDir(), "com/example/" + APP + "/screens/OrdersWorkScreen.java"));
				
				assertFalse(screen.contains("doButtonSave"), screen);
				assertTrue(screen.contains("getConnection().callAction(\"countSave\");\n\t\tgetConnection().callAction(\"countPrint\");"), screen);
				
				AppManager.getInstance(APP).build(true);
				
				assertFalse(AppManager.getInstance(APP).hasErrors());
				
				// the procedures of the data source, offered to server actions
				MemDataBook connections = new MemDataBook();
				connections.setName("dataSources");
				connections.getRowDefinition().addColumnDefinition(new ColumnDefinition("APPL_ID"));
				connections.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
				connections.open();
				connections.insert(false);
				connections.setValues(new String[] {"APPL_ID", "NAME"}, new Object[] {APP, "shop"});
				connections.saveSelectedRow();
				
				RemoteDataBook procedures = new RemoteDataBook();
				procedures.setDataSource(dataSource);
				procedures.setName("procedures");
				// Unlike book(), the columns differ by name: APPL_ID joins APPL_ID and CONN_ID
				// joins NAME.
				procedures.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID"}, connections, new String[] {"APPL_ID", "NAME"}));
				procedures.open();
				
				// Exactly the two functions created at the start, add_tax and greet.
				assertEquals(2, procedures.getRowCount());
				procedures.setSelectedRow(procedures.searchNext(new Equals("PROCEDURE", "add_tax")));
				// The parameter names come back in declaration order as a String array.
				assertArrayEquals(new String[] {"amount", "rate"}, (String[])procedures.getValue("PARAMETER_NAMES"));
				assertEquals("numeric", procedures.getValue("RETURN_TYPE_NAME"));
			}
			finally
			{
				con.close();
			}
		}
		finally
		{
			NewApplicationTest.tearDown();
			
			// Runs even when the test fails; admin is still open from the start of the test.
			admin.executeStatement("DROP DATABASE IF EXISTS j4_actions WITH (FORCE)");
			admin.close();
		}
	}
	
	/**
	 * A storage is added to the life-cycle object of a work screen as a server object and renamed: the
	 * renamed server object is shown, and its getter and its key follow the new name.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testRenameServerObject() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		DBAccess admin = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		admin.open();
		admin.executeStatement("DROP DATABASE IF EXISTS j4_objects WITH (FORCE)");
		// A database of its own, so each test drops only its own.
		admin.executeStatement("CREATE DATABASE j4_objects");
		
		try
		{
			NewApplicationTest.setUp();
			NewApplicationTest.createApplication(APP);
			NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
			
			Database.createVisionXAnsi(server + "j4_objects", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			GatePassed.useDatabase(server + "j4_objects", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			MasterConnection con = GatePassed.connect("admin", "admin");
			
			try
			{
				RemoteDataSource dataSource = new RemoteDataSource(con);
				dataSource.open();
				
				RemoteDataBook lcos = new RemoteDataBook();
				lcos.setDataSource(dataSource);
				lcos.setName("lifeCycleObjects");
				lcos.open();
				lcos.setSelectedRow(lcos.searchNext(new Equals("CLASSNAME", "com.example." + APP + ".screens.Orders")));
				
				// Server objects of the life-cycle object selected above.
				RemoteDataBook objects = book(dataSource, "serverObjects", lcos, "APPL_ID", "CLASSNAME");
				
				objects.insert(false);
				objects.setValues(new String[] {"NAME", "TYPE", "INITIALIZER"}, new Object[] {"orders", "com.obnodor.rad.persist.jdbc.DBStorage", "new DBStorage()"});
				objects.saveSelectedRow();
				
				// The row is already saved, so this save renames it in place.
				objects.setValue("NAME", "sales");
				objects.saveSelectedRow();
				
				assertEquals("sales", objects.getValue("NAME"));
				
				// a name typed as the getter spells it
				objects.setValue("NAME", "Revenue");
				objects.saveSelectedRow();
				
				// A name typed as Revenue is stored as revenue, the getter's name with a
				// lower-case first letter.
				assertEquals("revenue", objects.getValue("NAME"));
				
				objects.setValue("NAME", "sales");
				objects.saveSelectedRow();
				
				String lco = read(new File(AppManager.getInstance(APP).getServerSourceDir(), "com/example/" + APP + "/screens/Orders.java"));
				
				// After the renames, the getter and the get and put keys all use sales, and the
				// first name orders is gone.
				assertTrue(lco.contains("public DBStorage getSales()") && lco.contains("get(\"sales\");") && lco.contains("put(\"sales\", ") 
						   && !lco.contains("\"orders\""), lco);
				
				AppManager.getInstance(APP).build(true);
				
				assertFalse(AppManager.getInstance(APP).hasErrors());
			}
			finally
			{
				con.close();
			}
		}
		finally
		{
			NewApplicationTest.tearDown();
			
			admin.executeStatement("DROP DATABASE IF EXISTS j4_objects WITH (FORCE)");
			admin.close();
		}
	}
	
	/**
	 * Creates a bean from names and values.
	 * 
	 * @param pNamesAndValues the names and values, in pairs
	 * @return the bean
	 */
	private static Bean bean(Object... pNamesAndValues)
	{
		Bean bean = new Bean();
		
		// Steps two at a time, with the name at the even index and the value at the odd index, so
		// the array needs an even length.
		for (int i = 0; i < pNamesAndValues.length; i += 2)
		{
			bean.put((String)pNamesAndValues[i], pNamesAndValues[i + 1]);
		}
		
		return bean;
	}
	
	/**
	 * Opens a book of the session with a master.
	 * 
	 * @param pDataSource the data source
	 * @param pName the book name
	 * @param pMaster the master
	 * @param pColumns the columns that join the book to its master, of the same name in both
	 * @return the open book
	 * @throws ModelException if the book can't be opened
	 */
	private static RemoteDataBook book(RemoteDataSource pDataSource, String pName, IDataBook pMaster, String... pColumns) throws ModelException
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(pDataSource);
		book.setName(pName);
		// The same column names on both sides, so the book shows only the rows that match the
		// master's selected row.
		book.setMasterReference(new ReferenceDefinition(pColumns, pMaster, pColumns));
		book.open();
		
		return book;
	}
	
	/**
	 * Reads a source file.
	 * 
	 * @param pFile the file
	 * @return the text
	 * @throws Exception if the file can't be read
	 */
	private static String read(File pFile) throws Exception
	{
		// Decodes the file as UTF-8.
		return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
	}
	
}	// JavaStorageTest
