package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataBook;

/**
 * Tests the designer's "Fix References" (job A25): a column of a screen's table is dropped outside the screen, the
 * reloaded screen shows the reference errors, and the cleanup removes the column's settings from the screen's source,
 * which compiles and reopens.
 * Needs PostgreSQL and a display like {@link NewWorkScreenWizardTest}.
 */
public class FixReferencesTest
{
	/**
	 * Drops the column <code>name</code> of the screen's table and fixes the references.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testFixReferences() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		List<Throwable> errors = new ArrayList<Throwable>();
		ShopAfterSetup shop = new ShopAfterSetup("cln", errors);
		
		try
		{
			NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customers", false);
			File source = new File(System.getProperty("Configuration.basedir"), "apps/shop/src.client/apps/shop/screens/CustomersWorkScreen.java");
			
			GatePassed.execute(shop.adminUrl.replace("/postgres", "/cln_shop"), "alter table customers drop column name");
			
			// the server forgets the table's old columns, as after the data wizards' changes
			shop.visionX.getConnection().call("resourceAccess", "clearMetaDataCache", "shop");
			UIDesigner designer = shop.visionX.getWizardManager().getDesigner();
			NewWorkScreenWizardTest.run(designer::reloadAllWorkScreens);
			
			// the reloaded screen still refers to the column and shows the reference errors
			assertTrue(new String(Files.readAllBytes(source.toPath())).contains("\"NAME\""));
			NewWorkScreenWizardTest.run(() -> assertNotNull(designer.getWorkScreenInstances().getFieldValue("-rdbCustomers")));
			
			NewWorkScreenWizardTest.run(() -> designer.doCleanupModelErrors(null));
			
			// the cleanup's task worker reloads the screens after its last task, and is gone when it closed
			List<?> workers = (List<?>)GatePassed.get(shop.visionX.getWizardManager(), WizardManager.class, "taskWorkers");
			
			for (int i = 0; i < 300 && !(Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "cleanupFinished")) && workers.isEmpty()); i++)
			{
				Thread.sleep(100);
			}
			
			NewWorkScreenWizardTest.waitForWizard(shop.visionX, errors);
			
			assertFalse(new String(Files.readAllBytes(source.toPath())).contains("\"NAME\""));
			
			// the reopened screen is without errors
			NewWorkScreenWizardTest.run(() ->
			{
				DataSourceWorkScreen screen = (DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
				IDataBook book = screen.getDataSource().getDataBooks()[0];
				assertTrue(book.isOpen());
				assertEquals("[ID]", Arrays.toString(book.getRowDefinition().getColumnNames()));
				assertNull(designer.getWorkScreenInstances().getFieldValue("-" + designer.getWorkScreenInstances().getFieldName(book)));
			});
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// FixReferencesTest
