/*
 * Drives the designer's start wizard and the menu screen of the running program through its UI,
 * then checks the results in the embedded application and in the WORKSCREENS table of the shop
 * database. One program with two screens is built once in beforeAll and shared by every test
 * through the static shop and errors fields, so changes one test makes stay visible to the others.
 * UI steps run inside NewWorkScreenWizardTest.run blocks. Checks that depend on a finished wizard
 * first wait through waitForWizard.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.screens.MenuWorkScreen;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.DesignerStartWizard;
import com.obnodor.visionx.wizards.app.WorkScreenSelectionPage;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.menu.IMenuItem;

/**
 * Tests the designer's start wizard and the menu arrangement in the running program
 * on an application with two screens. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code> and <code>PGPASSWORD</code> and needs a display; skipped without them.
 */
public class DesignerStartMenuTest
{
	/** the errors shown to the user. */
	private static final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program after its setup. */
	private static ShopAfterSetup shop;
	
	/**
	 * Sets up the program and makes the screens "Customers" and "Customer list".
	 * 
	 * @throws Throwable if the setup fails
	 */
	@BeforeAll
	public static void beforeAll() throws Throwable
	{
		// An assumption failing here marks every test of the class as skipped instead of failed;
		// only PGHOST, PGUSER and PGPASSWORD are checked, not PGPORT.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		shop = new ShopAfterSetup("dsw", errors);
		// The screens are made in this order, so Customers comes first, which the cancel pass of
		// testArrangeMenu expects in WORKSCREENS.
		NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customers", false);
		NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customer list", true);
	}
	
	/**
	 * Closes the program.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterAll
	public static void afterAll() throws Throwable
	{
		// shop stays null when an assumption or the constructor fails in beforeAll, and afterAll
		// still runs in that case.
		if (shop != null)
		{
			shop.close();
		}
	}
	
	/**
	 * Switching to design mode without open screens shows the start wizard, which opens the picked screen; open
	 * without a picked screen can't finish.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDesignerStart() throws Throwable
	{
		VisionX visionX = shop.visionX;
		EmbeddedApplication embedded = visionX.getCurrentApplication();
		
		NewWorkScreenWizardTest.run(() ->
		{
			// leaving design mode starts the application again
			embedded.setDesignModeVisible(false);
			
			// Every screen is closed so that the switch to design mode finds none open, the case
			// in which the start wizard appears.
			ProjX app = (ProjX)embedded.getApplication();
			
			for (IWorkScreen screen : app.getWorkScreens())
			{
				app.close(screen, true);
			}
			
			assertEquals(0, app.getWorkScreens().length);
			
			// the program logs in with its login thread, which shows the start wizard
			visionX.setUseLoginThread(true);
			// The button is selected first and the handler gets an event whose source is that
			// button, as a click would give it.
			embedded.designButton.setSelected(true);
			embedded.doSwitchDesignMode(new UIActionEvent(embedded.designButton, 1001, System.currentTimeMillis(), 0, null));
		});
		
		// A separate step after the switch, so the wizard frame is current when it is read.
		NewWorkScreenWizardTest.run(() ->
		{
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			assertTrue(frame.getCurrentWizardPage().getWizard() instanceof DesignerStartWizard);
			
			WorkScreenSelectionPage page = (WorkScreenSelectionPage)frame.getCurrentWizardPage();
			((ActionGroup)GatePassed.get(page, WorkScreenSelectionPage.class, "actionGroup")).setSelectedIndex(1);
			assertFalse(page.isFinishAllowed());
			
			IDataBook screens = (IDataBook)GatePassed.get(page, WorkScreenSelectionPage.class, "screenBook");
			// Exactly the two screens made in beforeAll are offered.
			assertEquals(2, screens.getRowCount());
			// searchNext returns the row index of the first matching title, which becomes the
			// selected row.
			screens.setSelectedRow(screens.searchNext(new Equals("TITLE", "Customer list")));
			
			frame.finishWizard();
		});
		
		// The assertions below run only after the wizard is done.
		NewWorkScreenWizardTest.waitForWizard(visionX, errors);
		
		ProjX app = (ProjX)embedded.getApplication();
		
		assertTrue(embedded.isDesignModeVisible());
		// Only the picked screen opens: one instance of CustomerlistWorkScreen and no other
		// screen.
		assertEquals(1, app.getOpenWorkScreens("apps.shop.screens.CustomerlistWorkScreen").length);
		assertEquals(1, app.getWorkScreens().length);
	}
	
	/**
	 * The menu screen moves the second screen above the first and renames it; WORKSCREENS and the application's
	 * menu show the new order and text. Cancelling keeps the rows; the first entry can't move up.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testArrangeMenu() throws Throwable
	{
		VisionX visionX = shop.visionX;
		ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
		
		// The cancel pass runs first, so the unchanged order can be checked before the second pass
		// moves and renames the entry for good.
		for (boolean cancel : new boolean[] {true, false})
		{
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doMenu();
				
				MenuWorkScreen menu = (MenuWorkScreen)visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0];
				IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
				
				NavigationTable table = (NavigationTable)GatePassed.get(menu, MenuWorkScreen.class, "menuTable");
				
				// the first entry can't move up
				book.setSelectedRow(0);
				assertFalse(table.isMoveUpEnabled());
				
				book.setSelectedRow(book.searchNext(new Equals("TITLE", "Customer list")));
				// Customer list sits below Customers, so moving it up is allowed.
				assertTrue(table.isMoveUpEnabled());
				menu.doMoveUp();
				
				if (cancel)
				{
					menu.doCancel();
				}
				else
				{
					// The moved row is still selected, so the new text replaces Customer list; the
					// expected list below, with Clients before Customers, depends on this.
					book.setValue("TITLE", "Clients");
					menu.doOk();
				}
			});
			
			// The shop database is reached by replacing the /postgres database in the admin URL
			// with dsw_shop, using the same credentials from the environment.
			try (Connection con = DriverManager.getConnection(shop.adminUrl.replace("/postgres", "/dsw_shop"), System.getenv("PGUSER"), System.getenv("PGPASSWORD")); 
				 ResultSet res = con.createStatement().executeQuery("select text from workscreens order by sequence"))
			{
				List<String> texts = new ArrayList<String>();
				
				while (res.next())
				{
					texts.add(res.getString(1));
				}
				
				// Ordered by sequence: after cancel still Customers, Customer list; after OK
				// Clients, Customers.
				assertEquals(cancel ? List.of("Customers", "Customer list") : List.of("Clients", "Customers"), texts);
			}
		}
		
		List<String> items = new ArrayList<String>();
		
		for (IMenuItem item : app.getMenu().getMenuItems())
		{
			items.add(item.getText());
		}
		
		// indexOf of Customers being greater than that of Clients, which is at least 0, proves
		// that both items exist and shows the order.
		assertTrue(items.indexOf("Clients") >= 0 && items.indexOf("Clients") < items.indexOf("Customers"), items.toString());
		// errors collects every failure shown to the user during all steps; comparing with an
		// empty list prints them if any occurred.
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
	/**
	 * A level inserted from the menu table after the first screen stays there; both screens moved into it get its
	 * menu structure in WORKSCREENS and show under it in the application's menu. The rows' sort order stays their
	 * index; the level with screens can't be deleted.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMenuLevel() throws Throwable
	{
		VisionX visionX = shop.visionX;
		List<String> screens = new ArrayList<String>();
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doMenu();
			
			MenuWorkScreen menu = (MenuWorkScreen)visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0];
			IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
			NavigationTable table = (NavigationTable)GatePassed.get(menu, MenuWorkScreen.class, "menuTable");
			
			// Shop, the two screens, <Hidden>: the level is inserted after the first screen
			book.setSelectedRow(1);
			// doInsert adds the level after the selected row, so Sub lands at index 2, as the
			// assertion below checks.
			table.doInsert();
			book.setValue("TITLE", "Sub");
			book.saveSelectedRow();
			assertEquals(2, book.searchNext(new Equals("TITLE", "Sub")));
			
			// the second screen moves up into the level, the first one down
			book.setSelectedRow(3);
			menu.doMoveUp();
			book.setSelectedRow(1);
			menu.doMoveDown();
			
			// Shop, Sub, the two screens under Sub, <Hidden>, numbered by their index
			List<String> rows = new ArrayList<String>();
			
			for (int i = 0; i < book.getRowCount(); i++)
			{
				// Each row becomes SORT:INDENT: Shop 0:0, Sub 1:1, both screens 2:2 and 3:2 one
				// level deeper, Hidden 4:0 back at the top.
				rows.add(book.getDataRow(i).getValue("SORT") + ":" + book.getDataRow(i).getValue("INDENT"));
			}
			
			assertEquals(List.of("0:0", "1:1", "2:2", "3:2", "4:0"), rows);
			
			// The titles are read after the moves, so the database and menu checks follow whatever
			// order the screens end in.
			screens.add((String)book.getDataRow(2).getValue("TITLE"));
			screens.add((String)book.getDataRow(3).getValue("TITLE"));
			
			book.setSelectedRow(1);
			assertEquals("Sub", book.getValue("TITLE"));
			// Deleting is disabled because Sub now holds screens.
			assertFalse(book.isDeleteEnabled());
			
			menu.doOk();
		});
		
		try (Connection con = DriverManager.getConnection(shop.adminUrl.replace("/postgres", "/dsw_shop"), System.getenv("PGUSER"), System.getenv("PGPASSWORD")); 
			 ResultSet res = con.createStatement().executeQuery("select text, menu_structure from workscreens order by sequence"))
		{
			for (String screen : screens)
			{
				assertTrue(res.next());
				// Each row pairs the screen's text with its menu structure, such as "Customers
				// Shop/Sub", in the same order as in the menu table.
				assertEquals(screen + " Shop/Sub", res.getString(1) + " " + res.getString(2));
			}
		}
		
		int found = 0;
		
		// A count of 2 below expects getMenuItems to also return items nested under Sub, each with
		// Sub as parent and Shop above it.
		for (IMenuItem item : ((ProjX)visionX.getCurrentApplication().getApplication()).getMenu().getMenuItems())
		{
			if (screens.contains(item.getText()))
			{
				assertEquals("Sub", ((IMenuItem)item.getParent()).getText());
				assertEquals("Shop", ((IMenuItem)item.getParent().getParent()).getText());
				found++;
			}
		}
		
		assertEquals(2, found);
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
}	// DesignerStartMenuTest
