/*
 * Checks that switching to another user in the running client limits the application's menu to
 * that user's role, and that this survives a design-mode round trip. It builds on ShopAfterSetup:
 * two screens are made with the new-screen wizard, then users, roles and their links are saved
 * through the wizard manager's books, and the switch-user wizard picks ben. Every UI step runs
 * through NewWorkScreenWizardTest.run, and close() in finally drops the swu databases and roles.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.user.UserSelectionPage;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.menu.IMenuItem;

/**
 * Tests the switch to another user of the application in the running program behind the licence gate:
 * on an application with the screens "Customers" and "Orders" from the new-screen wizard, the users anna (role
 * sales: Customers) and ben (role stock: Orders) are written through the program's user and role books; switched
 * to ben with the switch-user wizard, the application's menu offers Orders, which opens, and refuses Customers;
 * the designer turned on and off again starts the application again, and ben's menu still offers Orders alone.
 * Needs PostgreSQL and a display; skipped without.
 */
public class SwitchUserMenuTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Ben gets the screens of his role.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSwitchToBen() throws Throwable
	{
		// Skipped, not failed, without the database environment or a display.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("swu", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			WizardManager manager = visionX.getWizardManager();
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Orders", true);
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				// anna (sales: Customers) and ben (stock: Orders) in the books of the application's users and roles
				IDataBook dataSources = manager.getDataBook("dataSources");
				// Selected first so the dB* books below work on the data source that holds the
				// security manager.
				dataSources.setSelectedRow(dataSources.searchNext(new Equals("SECURITYMANAGER", "Y")));
				
				IDataBook users = manager.getDataBook("dBUsers");
				IDataBook roles = manager.getDataBook("dBRoles");
				IDataBook userRoles = manager.getDataBook("dBUserRoles");
				IDataBook screens = manager.getDataBook("dBWorkScreens");
				IDataBook roleScreens = manager.getDataBook("dBRoleWorkScreens");
				
				for (String[] person : new String[][] {{"anna", "sales", "Customers"}, {"ben", "stock", "Orders"}})
				{
					// Each user and role row is saved before the link rows are written, so
					// getValue("ID") returns its stored key.
					users.insert(false);
					users.setValues(new String[] {"USERNAME", "PASSWORD", "ACTIVE", "CHANGE_PASSWORD"}, new Object[] {person[0], "secret", "Y", "N"});
					users.saveSelectedRow();
					
					roles.insert(false);
					roles.setValue("NAME", person[1]);
					roles.saveSelectedRow();
					
					userRoles.insert(false);
					userRoles.setValues(new String[] {"USER_ID", "ROLE_ID"}, new Object[] {users.getValue("ID"), roles.getValue("ID")});
					userRoles.saveSelectedRow();
					
					// The screens made above are already rows of this book; the search selects the
					// one for this person's role.
					screens.setSelectedRow(screens.searchNext(new Equals("CLASSNAME", "apps.shop.screens." + person[2] + "WorkScreen")));
					
					roleScreens.insert(false);
					roleScreens.setValues(new String[] {"ROLE_ID", "WOSC_ID"}, new Object[] {roles.getValue("ID"), screens.getValue("ID")});
					roleScreens.saveSelectedRow();
				}
				
				// the switch-user wizard: ben
				visionX.getCurrentApplication().doSwitchUser();
				
				WizardFrame frame = manager.getCurrentWizardFrame();
				// The page's user book is read by field name, and ben's row is selected in it
				// before finishing.
				IDataBook choice = (IDataBook)GatePassed.get(frame.getCurrentWizardPage(), UserSelectionPage.class, "userDataBook");
				choice.setSelectedRow(choice.searchNext(new Equals("USERNAME", "ben")));
				
				frame.finishWizard();
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			NewWorkScreenWizardTest.run(() ->
			{
				ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
				assertEquals("ben", app.getConnection().getUserName());
				
				List<String> items = new ArrayList<String>();
				
				for (IMenuItem item : app.getMenu().getMenuItems())
				{
					items.add(item.getText());
				}
				
				// Checked on the menu texts: Orders belongs to ben's role stock, Customers only to
				// anna's role sales.
				assertTrue(items.contains("Orders") && !items.contains("Customers"), items.toString());
				
				// the screen of ben's role opens, the other one is refused
				app.openWorkScreen("apps.shop.screens.OrdersWorkScreen");
				// Opening a screen outside ben's roles throws SecurityException.
				assertThrows(SecurityException.class, () -> app.openWorkScreen("apps.shop.screens.CustomersWorkScreen"));
				
				// the designer turned on and off again starts the application again: ben keeps his menu
				EmbeddedApplication embedded = visionX.getCurrentApplication();
				
				// Turns design mode on, then off; the application is started again afterwards.
				for (boolean design : new boolean[] {true, false})
				{
					embedded.designButton.setSelected(design);
					embedded.doSwitchDesignMode(new UIActionEvent(embedded.designButton, 1001, System.currentTimeMillis(), 0, null));
				}
				
				// Read again, because after the round trip the embedded application is started
				// anew.
				ProjX restarted = (ProjX)embedded.getApplication();
				assertEquals("ben", restarted.getConnection().getUserName());
				
				items.clear();
				
				for (IMenuItem item : restarted.getMenu().getMenuItems())
				{
					items.add(item.getText());
				}
				
				assertTrue(items.contains("Orders") && !items.contains("Customers"), items.toString());
			});
			
			// Compared with an empty list, so a failure prints every collected error.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// SwitchUserMenuTest
