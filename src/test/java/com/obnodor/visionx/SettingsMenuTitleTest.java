package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.MenuWorkScreen;

import jvx.rad.model.IDataBook;

/**
 * Tests the e-mail tab of the settings screen (job A28) and the menu screen's level title (job A27) in the running
 * program on a new application with a screen from the new-screen wizard. Needs PostgreSQL and a display.
 */
public class SettingsMenuTitleTest
{
	/** the errors shown to the user. */
	private static final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program after its setup. */
	private static ShopAfterSetup shop;
	
	/**
	 * Sets up the program and makes the screen "Customers".
	 * 
	 * @throws Throwable if the setup fails
	 */
	@BeforeAll
	public static void beforeAll() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		shop = new ShopAfterSetup("smt", errors);
		NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customers", false);
	}
	
	/**
	 * Closes the program.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterAll
	public static void afterAll() throws Throwable
	{
		if (shop != null)
		{
			shop.close();
		}
	}
	
	/**
	 * The mail settings typed into the settings screen are in the application's config.xml after OK, and the
	 * reopened screen shows them.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEmailSettings() throws Throwable
	{
		VisionX visionX = shop.visionX;
		String[] columns = {"SERVER", "PORT", "DEFAULT_SENDER", "TLSENABLED"};
		Object[] values = {"smtp.shop.example", BigDecimal.valueOf(587), "office@shop.example", Boolean.TRUE};
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doSettings();
			
			ApplicationSettingsWorkScreen screen = (ApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(ApplicationSettingsWorkScreen.class.getName())[0];
			((IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "emailSettings")).setValues(columns, values);
			
			screen.doOk();
		});
		
		XmlNode config = XmlWorker.readNode(new File(System.getProperty("Configuration.basedir"), "apps/shop/config.xml"));
		List<String> saved = List.of("smtp.shop.example", "587", "office@shop.example", "true");
		
		assertEquals(saved, Arrays.asList(config.getNodeValue("/application/mail/smtp/host"), config.getNodeValue("/application/mail/smtp/port"), 
										  config.getNodeValue("/application/mail/smtp/defaultFrom"), config.getNodeValue("/application/mail/smtp/tlsEnabled")));
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doSettings();
			
			ApplicationSettingsWorkScreen screen = (ApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(ApplicationSettingsWorkScreen.class.getName())[0];
			IDataBook email = (IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "emailSettings");
			List<String> shown = new ArrayList<String>();
			
			for (String column : columns)
			{
				shown.add(email.getValueAsString(column));
			}
			
			assertEquals(saved, shown);
			
			screen.doCancel();
		});
		
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
	/**
	 * A new menu level without title is refused on OK and the screen stays open; with a title, OK closes it and
	 * the screen keeps its menu entry.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEmptyMenuTitle() throws Throwable
	{
		VisionX visionX = shop.visionX;
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doMenu();
			
			MenuWorkScreen menu = (MenuWorkScreen)visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0];
			IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
			
			book.setSelectedRow(0);
			((NavigationTable)GatePassed.get(menu, MenuWorkScreen.class, "menuTable")).doInsert();
			
			// the error that the user sees
			Throwable error = assertThrows(Throwable.class, menu::doOk);
			
			while (error.getCause() != null)
			{
				error = error.getCause();
			}
			
			assertEquals("'Menu' is required!", error.getMessage());
			assertEquals(1, visionX.getOpenWorkScreens(MenuWorkScreen.class.getName()).length);
			
			book.setValue("TITLE", "Sales");
			menu.doOk();
			
			assertEquals(0, visionX.getOpenWorkScreens(MenuWorkScreen.class.getName()).length);
		});
		
		try (Connection con = DriverManager.getConnection(shop.adminUrl.replace("/postgres", "/smt_shop"), System.getenv("PGUSER"), System.getenv("PGPASSWORD")); 
			 ResultSet res = con.createStatement().executeQuery("select text, menu_structure from workscreens"))
		{
			res.next();
			assertEquals(List.of("Customers", "Shop"), Arrays.asList(res.getString(1), res.getString(2)));
		}
		
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
}	// SettingsMenuTitleTest
