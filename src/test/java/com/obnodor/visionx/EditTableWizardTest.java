/*
 * Drives the designer's wizards the way a user does and checks their effect on a PostgreSQL shop
 * database. The check uses plain JDBC queries and the generated screen source. designer() calls
 * one of the designer's do-methods by name and returns the wizard it opened. newColumn() builds on
 * it to type a column into the edit-table wizard, and deleteWithTable() finishes a delete wizard.
 * query() turns result rows into strings, so a whole result compares as a list's toString. Every
 * wizard is finished and then awaited with waitForWizard before the database is read. The errors
 * list is shared with the setup and the wait helper, and it must be empty at the end.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.database.ColumnCommentPage;
import com.obnodor.visionx.wizards.workscreen.DeleteWorkScreenPage;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Tests the designer's data tab behind the licence gate: a screen from the new-screen wizard gets two new
 * columns through the edit-table wizard (an empty name is refused), its table gets documentation as DB comments,
 * and the delete-table wizard drops the table of a second screen. Needs PostgreSQL and a display like
 * {@link NewWorkScreenWizardTest}.
 */
public class EditTableWizardTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program. */
	private VisionX visionX;
	
	/** the application's database. */
	private String shopUrl;
	
	/**
	 * Runs a do-method of the designer's data tab for the data book of the current screen.
	 * 
	 * @param pVisionX the program
	 * @param pMethod the do-method
	 * @return the wizard that the method opened
	 * @throws Throwable if the method fails
	 */
	static WizardFrame designer(VisionX pVisionX, String pMethod) throws Throwable
	{
		// The lookup and the reflective call both run inside NewWorkScreenWizardTest.run, together
		// with the designer state they read.
		NewWorkScreenWizardTest.run(() ->
		{
			UIDesigner designer = pVisionX.getWizardManager().getDesigner();
			// The designer's instance map holds the open screen under the field name "this".
			DataSourceWorkScreen screen = (DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
			// Only the first data book of the screen's data source is used. Its field name becomes
			// the last argument of the action event, which picks the table.
			String field = designer.getWorkScreenInstances().getFieldName(screen.getDataSource().getDataBooks()[0]);
			
			// Reflection lets one helper reach any public do-method that takes a UIActionEvent. A
			// wrong name fails with NoSuchMethodException, and an error inside the method arrives
			// wrapped in an InvocationTargetException.
			UIDesigner.class.getMethod(pMethod, UIActionEvent.class).invoke(designer, new UIActionEvent(new UIButton(), UIActionEvent.ACTION_PERFORMED, 0, 0, field));
		});
		
		// Read after the call, so this is whatever wizard frame the do-method left current.
		return pVisionX.getWizardManager().getCurrentWizardFrame();
	}
	
	/**
	 * Finishes the delete wizard of a screen with the deletion of its first table from the database.
	 * 
	 * @param pDelete the delete wizard
	 * @throws Throwable if the wizard fails
	 */
	static void deleteWithTable(WizardFrame pDelete) throws Throwable
	{
		// The wizard's current page must be the DeleteWorkScreenPage, or the cast fails; its
		// private fields are read through GatePassed.get together with their declaring class.
		DeleteWorkScreenPage page = (DeleteWorkScreenPage)pDelete.getCurrentWizardPage();
		((UIToggleButton)GatePassed.get(page, DeleteWorkScreenPage.class, "databaseChangesToggle")).setSelected(true);
		// The toggle is set first and its handler is then called directly, which unlocks the table
		// choice.
		page.doAllowDatabaseChanges();
		IDataBook tables = (IDataBook)GatePassed.get(page, DeleteWorkScreenPage.class, "tableBook");
		// Only row 0, the screen's first table, is marked with SELECT = "Y", so only that table is
		// dropped.
		tables.setSelectedRow(0);
		tables.setValue("SELECT", "Y");
		pDelete.finishWizard();
	}
	
	/**
	 * Reads a query's rows, the columns of a row separated by a blank.
	 * 
	 * @param pUrl the database
	 * @param pSql the query
	 * @return the rows
	 * @throws Exception if the query fails
	 */
	static List<String> query(String pUrl, String pSql) throws Exception
	{
		List<String> values = new ArrayList<String>();
		
		// The user and password come from the environment; pUrl must name the database itself, not
		// the server.
		try (Connection con = DriverManager.getConnection(pUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			 ResultSet res = con.createStatement().executeQuery(pSql))
		{
			while (res.next())
			{
				StringBuilder sb = new StringBuilder();
				
				// JDBC columns are counted from 1. The blank goes only before the second and later
				// columns, so a one-column row is the bare value, e.g. "id". A SQL NULL is
				// appended as "null".
				for (int i = 1; i <= res.getMetaData().getColumnCount(); i++)
				{
					sb.append(i > 1 ? " " : "").append(res.getString(i));
				}
				
				values.add(sb.toString());
			}
		}
		
		// With no rows the list is empty, and its toString is "[]".
		return values;
	}
	
	/**
	 * Types a new column into the edit-table wizard of the current screen's table, as the user does after
	 * unlocking the database changes.
	 * 
	 * @param pVisionX the program
	 * @param pLabel the column's label
	 * @return the wizard's page
	 * @throws Throwable if the wizard fails
	 */
	static WorkScreenDataPageNew newColumn(VisionX pVisionX, String pLabel) throws Throwable
	{
		WizardFrame frame = designer(pVisionX, "doEditTable");
		WorkScreenDataPageNew page = (WorkScreenDataPageNew)frame.getCurrentWizardPage();
		
		NewWorkScreenWizardTest.run(() ->
		{
			((UIToggleButton)GatePassed.get(page, WorkScreenDataPageNew.class, "allowChangesToggle")).setSelected(true);
			page.doAllowDatabaseChanges();
			
			// The last row is selected before the insert so the new column lands at the end. This
			// matches the column order asserted later in the test.
			page.getDataBook().setSelectedRow(page.getDataBook().getRowCount() - 1);
			page.getDataBook().insert(false);
			// Only the label is typed, and the wizard derives the name from it: "Zip code" ends up
			// as zip_code in the table and ZIP_CODE in the data book.
			page.getDataBook().setValue("LABEL", pLabel);
		});
		
		// The wizard is returned unfinished, so the caller decides whether to finish it or check
		// its error message.
		return page;
	}
	
	/**
	 * Edits and documents the table of a new screen and deletes the table of a second one.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEditTable() throws Throwable
	{
		// All three variables must be set for the test to run. PGPORT is not checked here.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("tbl", errors);
		// The shop's database URL is the admin URL with "/postgres" swapped for "/tbl_shop", the
		// database that belongs to the "tbl" prefix.
		shopUrl = shop.adminUrl.replace("/postgres", "/tbl_shop");
		
		try
		{
			visionX = shop.visionX;
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			// two new columns
			for (String label : new String[] {"City", "Zip code"})
			{
				// Each column gets its own wizard, and the loop waits for one to end before the
				// next starts so they never overlap.
				WizardFrame frame = newColumn(visionX, label).getWizardFrame();
				NewWorkScreenWizardTest.run(frame::finishWizard);
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			}
			
			String sql = "select column_name from information_schema.columns where table_name = 'customers' order by ordinal_position";
			// information_schema gives lower-case names. Ordering by ordinal_position shows that
			// the new columns follow id and name.
			assertEquals("[id, name, city, zip_code]", query(shopUrl, sql).toString());
			// The generated client source in the configuration directory must carry the label; the
			// typed "Zip code" appears there as "Zip Code".
			assertTrue(new String(Files.readAllBytes(new File(System.getProperty("Configuration.basedir"), 
					"apps/shop/src.client/apps/shop/screens/CustomersWorkScreen.java").toPath())).contains("getColumnDefinition(\"ZIP_CODE\").setLabel(\"Zip Code\")"));
			
			// the designer's reopened screen has the columns
			NewWorkScreenWizardTest.run(() ->
			{
				DataSourceWorkScreen screen = (DataSourceWorkScreen)visionX.getWizardManager().getDesigner().getWorkScreenInstances().getFieldValue("this");
				// After the edits the designer holds the screen again, and its data book lists the
				// columns in upper case.
				assertEquals("[ID, NAME, CITY, ZIP_CODE]", Arrays.toString(screen.getDataSource().getDataBooks()[0].getRowDefinition().getColumnNames()));
			});
			
			// a taken column name is refused
			WorkScreenDataPageNew taken = newColumn(visionX, "City");
			
			NewWorkScreenWizardTest.run(() ->
			{
				assertEquals("The Column 'CITY' in Table 'Customers' exists already.", taken.getErrorMessage());
				assertFalse(taken.getWizardFrame().isFinishAllowed());
				// Cancelled rather than finished, so the refused column never reaches the table.
				taken.getWizardFrame().cancelWizard();
			});
			
			// the table's documentation
			WizardFrame docu = designer(visionX, "doEditTableDocumentation");
			
			NewWorkScreenWizardTest.run(() ->
			{
				// The tables data book holds the table comment; the next page lists the table's
				// columns.
				docu.getWizardManager().getDataBook("tables").setValue("COMMENT", "The customers");
				docu.nextWizardPage();
				IDataBook columns = (IDataBook)GatePassed.get(docu.getCurrentWizardPage(), ColumnCommentPage.class, "columnsBook");
				// searchNext gives the index of the row whose NAME is "city", and only that row
				// gets a comment.
				columns.setSelectedRow(columns.searchNext(new Equals("NAME", "city")));
				columns.setValue("COMMENT", "Where they live");
				docu.finishWizard();
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			// col_description takes a column position, and 3 is city by the column order asserted
			// above. The result lists the table comment first and the column comment second.
			assertEquals("[The customers, Where they live]", query(shopUrl, "select obj_description('customers'::regclass) union all select col_description('customers'::regclass, 3)").toString());
			
			// the table of a second screen is deleted
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Orders", false);
			// The designer now shows the Orders screen, so its table is the one that is deleted.
			WizardFrame delete = designer(visionX, "doDeleteTable");
			
			NewWorkScreenWizardTest.run(() ->
			{
				deleteWithTable(delete);
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			// Only customers is left; orders is gone.
			assertEquals("[customers]", query(shopUrl, "select table_name from information_schema.tables where table_name in ('customers', 'orders')").toString());
			
			// Comparing with an empty list makes a failure print every collected error.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Closed even after a failure, so the shop's resources don't outlive the test.
			shop.close();
		}
	}
	
}	// EditTableWizardTest
