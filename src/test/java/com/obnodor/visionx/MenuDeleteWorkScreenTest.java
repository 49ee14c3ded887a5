/*
 * Runs a full desktop scenario against a PostgreSQL shop database and checks what deleting a
 * screen from the menu leaves behind. Two screens are made through the wizard, and SQL then gives
 * Orders a second menu row and makes Customers name its own LCO. Orders is deleted through the
 * menu screen's data book and the wizard is finished. The source files, the application's screen
 * list and the WORKSCREENS and ROLE_WOSC rows are then checked. Every wizard run adds its
 * throwables to errors, which must end up empty, and the shop is closed in finally whatever
 * happens.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.screens.MenuWorkScreen;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * Tests deleting a screen from the menu screen when the screen has two menu entries and another screen
 * names its life-cycle object: only the screen's sources, LCO and rows go. Needs PostgreSQL and a display.
 */
public class MenuDeleteWorkScreenTest
{
	/**
	 * The menu screen deletes "Orders" with both its entries; "Customers" keeps its row and LCO source.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDeleteFromMenu() throws Throwable
	{
		// The test is skipped, not failed, when PGHOST is unset or the environment is headless.
		assumeTrue(System.getenv("PGHOST") != null && !java.awt.GraphicsEnvironment.isHeadless(), "no database or display");
		
		List<Throwable> errors = new ArrayList<Throwable>();
		ShopAfterSetup shop = new ShopAfterSetup("mdel", errors);
		
		try
		{
			NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Orders", true);
			// The shop database URL comes from the admin URL by swapping the /postgres path for
			// /mdel_shop, so this relies on adminUrl ending with that path.
			String url = shop.adminUrl.replace("/postgres", "/mdel_shop");
			// Customers names its own LCO; Orders has a second entry at the top of the menu
			GatePassed.execute(url, "update WORKSCREENS set LIFECYCLENAME = 'apps.shop.screens.Customers' where TEXT = 'Customers'",
							   "insert into WORKSCREENS (CLASSNAME, TEXT, SEQUENCE) values ('apps.shop.screens.OrdersWorkScreen', 'Orders 2', -1)");
			
			NewWorkScreenWizardTest.run(() ->
			{
				// The book is reloaded so it sees the row inserted by SQL before the menu is
				// built; without this, only one Orders entry would be deleted.
				shop.visionX.getWizardManager().getDataBook("dBWorkScreens").reload();
				shop.visionX.getCurrentApplication().doMenu();
				
				MenuWorkScreen menu = (MenuWorkScreen)shop.visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0];
				IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
				// searchNext gives the index of the first row whose TITLE is Orders, and that row
				// is selected so delete works on it.
				book.setSelectedRow(book.searchNext(new Equals("TITLE", "Orders")));
				
				try
				{
					book.delete();
				}
				catch (Exception e)
				{
					// the menu screen starts the wizard instead of deleting the entry
				}
				
				// Finishing the wizard that the delete opened is what removes the screen's
				// sources, LCO and rows.
				shop.visionX.getWizardManager().getCurrentWizardFrame().finishWizard();
			});
			
			// The wizard's work is waited for here so the checks below see its result.
			NewWorkScreenWizardTest.waitForWizard(shop.visionX, errors);
			// the user closes the menu screen, which reloads the application's menu
			NewWorkScreenWizardTest.run(() -> ((MenuWorkScreen)shop.visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0]).doOk());
			
			File src = new File(System.getProperty("Configuration.basedir"), "apps/shop");
			ProjX app = (ProjX)shop.visionX.getCurrentApplication().getApplication();
			// Expected, in order: the Orders client source is gone, the Orders LCO source is gone,
			// the Customers LCO source stays, Orders is no longer in the application, and
			// Customers still is.
			assertEquals(List.of(false, false, true, false, true), List.of(new File(src, "src.client/apps/shop/screens/OrdersWorkScreen.java").exists(),
					new File(src, "src.server/apps/shop/screens/Orders.java").exists(), new File(src, "src.server/apps/shop/screens/Customers.java").exists(),
					app.containsWorkScreen("apps.shop.screens.OrdersWorkScreen"), app.containsWorkScreen("apps.shop.screens.CustomersWorkScreen")));
			
			// string_agg joins "TEXT count" for every WORKSCREENS row, where count is that row's
			// ROLE_WOSC entries, so "Customers 1" means both Orders rows and their role rows are
			// gone.
			try (Connection con = DriverManager.getConnection(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				 ResultSet res = con.createStatement().executeQuery("select string_agg(w.TEXT || ' ' || (select count(*) from ROLE_WOSC r where r.WOSC_ID = w.ID), ',') from WORKSCREENS w"))
			{
				res.next();
				assertEquals("Customers 1", res.getString(1));
			}
			// Comparing with an empty list makes a failure print the collected throwables.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// MenuDeleteWorkScreenTest
