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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.util.type.DateUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.model.IDataBook;

/**
 * Tests the designer's "Fix References": a column of a screen's table is dropped outside the screen, the
 * reloaded screen shows the reference errors, and the cleanup removes the column's settings from the screen's source,
 * which compiles and reopens; the other columns keep theirs.
 * Needs PostgreSQL and a display like {@link NewWorkScreenWizardTest}.
 */
public class FixReferencesTest
{
	/**
	 * Gets what a screen's table draws for its first row's name and date.
	 * 
	 * @param pScreen the screen
	 * @return the name and the date
	 * @throws Exception if drawing fails
	 */
	private static List<String> shown(DataSourceWorkScreen pScreen) throws Exception
	{
		IDataBook book = pScreen.getDataSource().getDataBooks()[0];
		
		return List.of(NewWorkScreenWizardTest.cell(book, 0, "NAME", pComp -> ((JLabel)pComp).getText()), NewWorkScreenWizardTest.cell(book, 0, "SINCE", pComp -> ((JLabel)pComp).getText()));
	}
	
	/**
	 * Adds the columns Since, a date, and City with the edit-table wizard, drops City outside the screen and fixes
	 * the references: City is gone, and Since keeps its Date editor in the source, the designer and the running
	 * screen.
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
			String url = shop.adminUrl.replace("/postgres", "/cln_shop");
			String editor = "getColumnDefinition(\"SINCE\").getDataType().setCellEditor(ProjXUtil.DATE_EDITOR)";
			
			// Since, a date, and City from the edit-table wizard
			WorkScreenDataPageNew page = EditTableWizardTest.newColumn(shop.visionX, "Since");
			ForeignKeyScreenTest.typeInTable(page.getDataBook(), "DATATYPE_NAME", "Date", true);
			NewWorkScreenWizardTest.run(() ->
			{
				page.getDataBook().insert(false);
				page.getDataBook().setValue("LABEL", "City");
				page.getWizardFrame().finishWizard();
			});
			NewWorkScreenWizardTest.waitForWizard(shop.visionX, errors);
			assertTrue(new String(Files.readAllBytes(source.toPath())).contains(editor));
			
			GatePassed.execute(url, "insert into customers (name, since, city) values ('Anna', '2021-05-06', 'Graz'), ('Ben', '2022-07-08', 'Linz')", "alter table customers drop column city");
			
			// the server forgets the table's old columns, as after the data wizards' changes
			shop.visionX.getConnection().call("resourceAccess", "clearMetaDataCache", "shop");
			UIDesigner designer = shop.visionX.getWizardManager().getDesigner();
			NewWorkScreenWizardTest.run(designer::reloadAllWorkScreens);
			
			// the reloaded screen still refers to the column and shows the reference errors
			assertTrue(new String(Files.readAllBytes(source.toPath())).contains("\"CITY\""));
			NewWorkScreenWizardTest.run(() -> assertNotNull(designer.getWorkScreenInstances().getFieldValue("-rdbCustomers")));
			
			NewWorkScreenWizardTest.run(() -> designer.doCleanupModelErrors(null));
			
			// the cleanup's task worker reloads the screens after its last task, and is gone when it closed
			List<?> workers = (List<?>)GatePassed.get(shop.visionX.getWizardManager(), WizardManager.class, "taskWorkers");
			
			for (int i = 0; i < 300 && !(Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "cleanupFinished")) && workers.isEmpty()); i++)
			{
				Thread.sleep(100);
			}
			
			NewWorkScreenWizardTest.waitForWizard(shop.visionX, errors);
			
			// the kept columns keep their settings
			String text = new String(Files.readAllBytes(source.toPath()));
			assertFalse(text.contains("\"CITY\""));
			assertTrue(text.contains(editor));
			
			List<String> anna = List.of("Anna", new SimpleDateFormat(DateUtil.getDefaultDatePattern()).format(Timestamp.valueOf("2021-05-06 00:00:00")));
			
			// the reopened screen is without errors
			NewWorkScreenWizardTest.run(() ->
			{
				DataSourceWorkScreen screen = (DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
				IDataBook book = screen.getDataSource().getDataBooks()[0];
				assertTrue(book.isOpen());
				assertEquals("[ID, NAME, SINCE]", Arrays.toString(book.getRowDefinition().getColumnNames()));
				assertNull(designer.getWorkScreenInstances().getFieldValue("-" + designer.getWorkScreenInstances().getFieldName(book)));
			});
			assertEquals(anna, shown((DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this")));
			
			// and the running screen
			NewWorkScreenWizardTest.run(() -> shop.visionX.getCurrentApplication().setDesignModeVisible(false));
			ProjX app = (ProjX)shop.visionX.getCurrentApplication().getApplication();
			MarketplaceTest.waitFor(() -> Boolean.valueOf(app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen").length > 0));
			assertEquals(anna, shown((DataSourceWorkScreen)app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen")[0]));
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// FixReferencesTest
