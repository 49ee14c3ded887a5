package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.customizer.WorkScreenConfigCustomizer;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.workscreen.DeleteWorkScreenPage;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;

/**
 * Tests renaming a work screen with the edit-screen wizard and deleting screens with the delete-screen
 * wizard in the running program, in design mode of an application made by the new-application wizard,
 * with screens from the new-screen wizard: the source files, the application's WORKSCREENS and ROLE_WOSC rows, the
 * menu and the open screens follow. Needs PostgreSQL and a display; skipped without them.
 */
public class RenameDeleteWorkScreenTest
{
	/** the errors shown to the user. */
	private static final List<Throwable> ERRORS = new ArrayList<Throwable>();
	
	/** the program with the application. */
	private static ShopAfterSetup shop;
	
	/**
	 * Starts the program with the application and a screen on a new table.
	 * 
	 * @throws Throwable if the start fails
	 */
	@BeforeAll
	public static void setUp() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		shop = new ShopAfterSetup("ren", ERRORS);
		
		NewWorkScreenWizardTest.newScreen(shop.visionX, ERRORS, "Customers", false);
	}
	
	/**
	 * Closes the program and drops the databases.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterAll
	public static void tearDown() throws Throwable
	{
		if (shop != null)
		{
			shop.close();
		}
	}
	
	/**
	 * Gets the rows of a query in the application's database.
	 * 
	 * @param pSql the query
	 * @param pParameter the parameter of the query, or <code>null</code> for none
	 * @return the values of each row, separated by a space
	 * @throws Exception if the query fails
	 */
	private static List<String> rows(String pSql, String pParameter) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		
		try (Connection con = DriverManager.getConnection(shop.adminUrl.replace("/postgres", "/ren_shop"), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			 PreparedStatement stmt = con.prepareStatement(pSql))
		{
			if (pParameter != null)
			{
				stmt.setString(1, pParameter);
			}
			
			try (ResultSet res = stmt.executeQuery())
			{
				while (res.next())
				{
					String row = res.getString(1);
					
					for (int i = 2; i <= res.getMetaData().getColumnCount(); i++)
					{
						row += " " + res.getString(i);
					}
					
					rows.add(row);
				}
			}
		}
		
		return rows;
	}
	
	/**
	 * Asserts the state of a screen: its source file, its menu entry, whether it is known to the application's menu
	 * and open.
	 * 
	 * @param pName the screen's name
	 * @param pTitle the screen's title, or <code>null</code> if the screen is gone
	 * @throws Exception if the state can't be read
	 */
	private static void assertScreen(String pName, String pTitle) throws Exception
	{
		ProjX app = (ProjX)shop.visionX.getCurrentApplication().getApplication();
		String className = "apps.shop.screens." + pName + "WorkScreen";
		
		assertEquals(pTitle != null, new File(System.getProperty("Configuration.basedir"), "apps/shop/src.client/apps/shop/screens/" + pName + "WorkScreen.java").exists(), pName);
		assertEquals(pTitle != null, new File(System.getProperty("Configuration.basedir"), "apps/shop/src.server/apps/shop/screens/" + pName + ".java").exists(), pName);
		assertEquals(pTitle != null ? List.of(pTitle + " 1") : List.of(), rows("select w.TEXT, (select count(*) from ROLE_WOSC r where r.WOSC_ID = w.ID) from WORKSCREENS w where w.CLASSNAME = ?", className));
		assertEquals(pTitle != null, app.containsWorkScreen(className), className);
		assertEquals(pTitle != null ? 1 : 0, app.getOpenWorkScreens(className).length, className);
	}
	
	/**
	 * Selects a screen in the designer, as opening it in design mode does.
	 * 
	 * @param pName the screen's name
	 * @throws Throwable if the screen can't be selected
	 */
	private static void select(String pName) throws Throwable
	{
		IDataBook screens = shop.visionX.getWizardManager().getDataBook("workScreens");
		screens.setSelectedRow(screens.searchNext(new Equals("CLASSNAME", "apps.shop.screens." + pName + "WorkScreen")));
	}
	
	/**
	 * Renames a screen with the edit-screen wizard, as the designer's screen customizer starts it.
	 * 
	 * @param pName the screen's name
	 * @param pTitle the new title
	 * @throws Throwable if the wizard fails
	 */
	private static void rename(String pName, String pTitle) throws Throwable
	{
		NewWorkScreenWizardTest.run(() ->
		{
			select(pName);
			new WorkScreenConfigCustomizer(shop.visionX.getWizardManager()).doEditWorkScreenConfig();
			
			WizardFrame frame = shop.visionX.getWizardManager().getCurrentWizardFrame();
			frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", pTitle);
			frame.finishWizard();
		});
		
		NewWorkScreenWizardTest.waitForWizard(shop.visionX, ERRORS);
		
		for (int i = 0; i < 100 && ((ProjX)shop.visionX.getCurrentApplication().getApplication()).getOpenWorkScreens("apps.shop.screens." + pTitle + "WorkScreen").length == 0; i++)
		{
			Thread.sleep(100);
		}
	}
	
	/**
	 * A screen is renamed twice; an empty or taken title is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testRename() throws Throwable
	{
		NewWorkScreenWizardTest.newScreen(shop.visionX, ERRORS, "Orders", true);
		assertScreen("Orders", "Orders");
		
		rename("Orders", "Invoices");
		assertScreen("Orders", null);
		assertScreen("Invoices", "Invoices");
		
		rename("Invoices", "Bills");
		assertScreen("Invoices", null);
		assertScreen("Bills", "Bills");
		
		NewWorkScreenWizardTest.run(() ->
		{
			select("Bills");
			new WorkScreenConfigCustomizer(shop.visionX.getWizardManager()).doEditWorkScreenConfig();
			
			WizardFrame frame = shop.visionX.getWizardManager().getCurrentWizardFrame();
			IDataBook screens = frame.getWizardManager().getDataBook("workScreens");
			
			screens.setValue("TEXT", null);
			assertEquals("\"Title\" may not be empty!", frame.getCurrentWizardPage().getErrorMessage());
			
			screens.setValue("TEXT", "Customers");
			assertEquals("Application screen with the name \"CustomersWorkScreen\" already exists!", frame.getCurrentWizardPage().getErrorMessage());
			
			frame.cancelWizard();
		});
		
		assertScreen("Bills", "Bills");
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * Marking a table in the delete-screen wizard marks its details for deletion too and unmarking it unmarks them,
	 * but a detail table that may not be deleted (external, missing, a system table or used elsewhere) stays as it is.
	 * 
	 * @throws Throwable if the test fails
	 */
	@SuppressWarnings("restriction")
	@Test
	public void testProtectedDetailTable() throws Throwable
	{
		// the page's check of a click, on its tables book, without the page's constructor
		DeleteWorkScreenPage page = (DeleteWorkScreenPage)sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(DeleteWorkScreenPage.class, Object.class.getDeclaredConstructor()).newInstance();
		
		MemDataBook tables = new MemDataBook();
		tables.getRowDefinition().addColumnDefinition(new ColumnDefinition("SELECT"));
		tables.getRowDefinition().addColumnDefinition(new ColumnDefinition("LEVEL", new BigDecimalDataType()));
		tables.open();
		
		// a master with a detail that may not be deleted and one that may
		for (Object[] row : new Object[][] {{"N", BigDecimal.ZERO}, {null, BigDecimal.ONE}, {"N", BigDecimal.ONE}})
		{
			tables.insert(false);
			tables.setValues(new String[] {"SELECT", "LEVEL"}, row);
		}
		
		GatePassed.set(page, "tableBook", tables);
		tables.setSelectedRow(-1);
		tables.eventValuesChanged().addListener(page, "doCheckSelection");
		
		tables.setSelectedRow(0);
		tables.setValue("SELECT", "Y");
		
		assertEquals("[Y, null, Y!]", selects(tables));
		
		tables.setSelectedRow(0);
		tables.setValue("SELECT", "N");
		
		assertEquals("[N, null, N]", selects(tables));
	}
	
	/**
	 * Gets the SELECT values of the delete-screen wizard's tables.
	 * 
	 * @param pTables the tables book
	 * @return the values
	 * @throws Exception if the values can't be read
	 */
	private static String selects(IDataBook pTables) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		
		for (int i = 0; i < pTables.getRowCount(); i++)
		{
			values.add(pTables.getDataRow(i).getValue("SELECT"));
		}
		
		return values.toString();
	}
	
	/**
	 * Two screens are deleted with the delete-screen wizard, as the designer starts it for the selected screen's frame;
	 * the second with its table.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDelete() throws Throwable
	{
		for (String name : new String[] {"Deliveries", "Payments"})
		{
			// the second on its own new table, which is deleted with it
			NewWorkScreenWizardTest.newScreen(shop.visionX, ERRORS, name, "Deliveries".equals(name));
			assertScreen(name, name);
			
			NewWorkScreenWizardTest.run(() ->
			{
				select(name);
				shop.visionX.getWizardManager().getDesigner().deleteFrame(null);
				
				WizardFrame frame = shop.visionX.getWizardManager().getCurrentWizardFrame();
				
				if ("Payments".equals(name))
				{
					((DeleteWorkScreenPage)frame.getCurrentWizardPage()).doSelectAll();
				}
				
				frame.finishWizard();
			});
			
			NewWorkScreenWizardTest.waitForWizard(shop.visionX, ERRORS);
			assertScreen(name, null);
		}
		
		assertEquals(List.of("customers"), rows("select table_name from information_schema.tables where table_name in ('customers', 'payments')", null));
		
		assertScreen("Customers", "Customers");
		assertEquals(List.of("0"), rows("select count(*) from ROLE_WOSC r where not exists (select 1 from WORKSCREENS w where w.ID = r.WOSC_ID)", null));
	}
	
}	// RenameDeleteWorkScreenTest
