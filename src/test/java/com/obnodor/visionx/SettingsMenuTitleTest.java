package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.components.ImageSelector;
import com.obnodor.visionx.components.ImageSelectorGroup;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.MenuWorkScreen;
import com.obnodor.visionx.screens.MobileApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.ModulesWorkScreen;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.menu.IMenuItem;

/**
 * Tests the e-mail tab of the settings screen, the menu screen's level title and the settings at
 * the application's next start in the running program on a new application with a screen from the
 * new-screen wizard, and that screens opened as frames fit in the window. Needs PostgreSQL and a display.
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
	 * Settings saved without touching the combo box edit button, which the application never set, keep the edit
	 * buttons of the running application shown; a text inserted for the selected language stays listed with it.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSettingsDefaults() throws Throwable
	{
		VisionX visionX = shop.visionX;
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doSettings();
			
			ApplicationSettingsWorkScreen screen = (ApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(ApplicationSettingsWorkScreen.class.getName())[0];
			IDataBook translations = (IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "translations");
			
			assertNull(((IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "applications")).getValue("SHOWCOMBOBOXEDITBUTTON"));
			
			translations.insert(false);
			translations.setValues(new String[] {"TEXT", "TRANSLATION"}, new String[] {"Orders", "Orders"});
			screen.doFilterTranslations();
			
			assertTrue(translations.searchNext(new Equals("TEXT", "Orders")) >= 0);
			
			screen.doOk();
			
			assertNull(visionX.getCurrentApplication().getApplication().getLauncher().getParameter("Application.ComboBoxEditor.editButton.visible"));
			assertTrue(ComboBoxEditor.isDefaultEditButtonVisible());
		});
		
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
	/**
	 * For two applications, a title, a welcome screen, an automatic login user and a description set in Settings
	 * are in the application's application.xml after OK; started again from its card, the application shows the
	 * title, opens the welcome screen and is logged in as the user, and with the user reset through VisionX again;
	 * the application list reads the description back.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSettingsAtNextStart() throws Throwable
	{
		VisionX visionX = shop.visionX;
		String[] drop = {"drop database if exists smt_store with (force)", "drop role if exists smt_store"};
		
		GatePassed.execute(shop.adminUrl, drop);
		shop.newApplication("Store", "smt_store", errors);
		NewWorkScreenWizardTest.newScreen(visionX, errors, "Orders", false);
		
		try
		{
			for (String[] app : new String[][] {{"store", "Orders"}, {"shop", "Customers"}})
			{
				String welcome = "apps." + app[0] + ".screens." + app[1] + "WorkScreen";
				NewWorkScreenWizardTest.run(() -> visionX.startApplication(app[0]));
				
				for (String user : new String[] {"admin", null})
				{
					NewWorkScreenWizardTest.run(() ->
					{
						visionX.getCurrentApplication().doSettings();
						
						ApplicationSettingsWorkScreen screen = (ApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(ApplicationSettingsWorkScreen.class.getName())[0];
						((IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "applications")).setValues(
								new String[] {"TITLE", "WELCOMESCREEN", "AUTOLOGIN_USERNAME", "DESCRIPTION"}, new String[] {"My " + app[1], welcome, "admin", app[1] + " of " + app[0]});
						
						if (user == null)
						{
							screen.doResetAutoLogin();
						}
						
						screen.doOk();
						visionX.getCurrentApplication().doBack();
					});
					
					XmlNode xml = XmlWorker.readNode(new File(System.getProperty("Configuration.basedir"), "apps/" + app[0] + "/src.client/apps/" + app[0] + "/application.xml"));
					assertEquals(Arrays.asList("My " + app[1], welcome, user), Arrays.asList(xml.getNodeValue("/application/Application.title"), 
									xml.getNodeValue("/application/Application.WelcomeScreen"), xml.getNodeValue("/application/Application.Login.username")));
					
					JButton[] card = new JButton[1];
					
					for (int i = 0; i < 100 && card[0] == null; i++)
					{
						Thread.sleep(100);
						NewWorkScreenWizardTest.run(() -> card[0] = NewApplicationTest.findButton((Container)visionX.getLauncher().getResource(), app[0]));
					}
					
					NewWorkScreenWizardTest.run(card[0]::doClick);
					
					// the title, with the user that logged in, or without through VisionX
					ProjX started = (ProjX)visionX.getCurrentApplication().getApplication();
					assertTrue(started.isOpen(welcome), welcome);
					assertEquals(Arrays.asList("My " + app[1] + (user == null ? "" : " - " + user), user == null ? "true" : null), 
								 Arrays.asList(visionX.getLauncher().getTitle(), started.getConnection().getProperty("client.visionx.applogin")));
				}
				
				IDataBook applications = visionX.getWizardManager().getDataBook("applications");
				applications.reload();
				assertEquals(app[1] + " of " + app[0], applications.getDataRow(applications.searchNext(new Equals("ID", app[0]))).getValue("DESCRIPTION"));
			}
		}
		finally
		{
			NewWorkScreenWizardTest.run(() -> visionX.startApplication("shop"));
			GatePassed.execute(shop.adminUrl, drop);
		}
		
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
	
	/**
	 * Screens opened as frames lie whole in the program's default window: the menu editor, opened with the
	 * Menu button while the designer shows a screen, Settings/Mobile and Modules show their title bar and buttons
	 * whole; a click on the menu editor's Cancel closes it and opens nothing else; the menu editor shows its menu
	 * table, Move Up and Move Down whole, a click on Move Up moves the selected row up and the application's menu
	 * follows after OK; Move Up and Move Down show their arrows at the tool bar's button size, and a
	 * click on Move Down moves the row down again; a click on Settings/Mobile's OK saves the changed
	 * theme colour.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testFramesInWindow() throws Throwable
	{
		EmbeddedApplication app = shop.visionX.getCurrentApplication();
		Robot robot = new Robot();
		
		NewWorkScreenWizardTest.run(Guide::stopCurrent);
		
		GuideTest.click(robot, app.menuButton);
		GuideTest.click(robot, button(whole(MenuWorkScreen.class), "cancelButton"));
		
		assertFalse(shop.visionX.isOpen(MenuWorkScreen.class.getName()));
		assertFalse(shop.visionX.getWizardManager().isWizardOpen());
		
		// the designer's overview guide, which shows when the designer shows the screen again
		NewWorkScreenWizardTest.run(Guide::stopCurrent);
		
		// Customers in a level Sales of Shop: a click on Move Up moves it in front of Sales, and after OK the
		// application's menu shows it in Shop again
		NewWorkScreenWizardTest.run(() ->
		{
			app.doMenu();
			
			MenuWorkScreen menu = (MenuWorkScreen)shop.visionX.getOpenWorkScreens(MenuWorkScreen.class.getName())[0];
			IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
			
			((NavigationTable)GatePassed.get(menu, MenuWorkScreen.class, "menuTable")).doInsert();
			book.setValue("TITLE", "Sales");
			book.setSelectedRow(2);
			menu.doMoveUp();
			menu.doOk();
			Guide.stopCurrent();
		});
		assertEquals("Sales", menuOf(app, "Customers"));
		
		GuideTest.click(robot, app.menuButton);
		IWorkScreen menu = whole(MenuWorkScreen.class);
		IDataBook book = (IDataBook)GatePassed.get(menu, MenuWorkScreen.class, "menuBook");
		NavigationTable table = (NavigationTable)GatePassed.get(menu, MenuWorkScreen.class, "menuTable");
		UIButton up = (UIButton)GatePassed.get(table, NavigationTable.class, "butMoveUp");
		UIButton down = (UIButton)GatePassed.get(table, NavigationTable.class, "butMoveDown");
		JButton reload = (JButton)((UIButton)GatePassed.get(table, NavigationTable.class, "butReload")).getResource();
		
		NewWorkScreenWizardTest.run(() -> book.setSelectedRow(2));
		whole(table, up, down);
		
		// Move Up and Move Down show their arrows at the tool bar's button size
		for (UIButton button : List.of(up, down))
		{
			JButton jb = (JButton)button.getResource();
			
			assertEquals(List.of(true, reload.getSize()), MarketplaceTest.onEdt(() -> List.of(Boolean.valueOf(jb.getIcon() != null), jb.getSize())));
		}
		
		// a click on Move Up moves Customers in front of Sales, on Move Down into Sales again, on Move Up back
		GuideTest.click(robot, up);
		
		assertEquals(List.of(1, "Customers"), MarketplaceTest.onEdt(() -> Arrays.asList(book.getSelectedRow(), book.getValue("TITLE"))));
		GuideTest.click(robot, down);
		
		assertEquals(List.of(2, "Customers"), MarketplaceTest.onEdt(() -> Arrays.asList(book.getSelectedRow(), book.getValue("TITLE"))));
		GuideTest.click(robot, up);
		
		assertEquals(List.of(1, "Customers"), MarketplaceTest.onEdt(() -> Arrays.asList(book.getSelectedRow(), book.getValue("TITLE"))));
		GuideTest.click(robot, button(menu, "okButton"));
		MarketplaceTest.waitFor(() -> Boolean.valueOf(!shop.visionX.isOpen(MenuWorkScreen.class.getName())));
		NewWorkScreenWizardTest.run(Guide::stopCurrent);
		
		assertEquals("Shop", menuOf(app, "Customers"));
		
		NewWorkScreenWizardTest.run(app::doMobileSettings);
		IWorkScreen mobile = whole(MobileApplicationSettingsWorkScreen.class);
		
		NewWorkScreenWizardTest.run(() -> ((IDataBook)GatePassed.get(mobile, MobileApplicationSettingsWorkScreen.class, "mobileStyleBook")).setValue("THEME_COLOR", "#2e7d32"));
		GuideTest.click(robot, button(mobile, "okButton"));
		MarketplaceTest.waitFor(() -> Boolean.valueOf(!shop.visionX.isOpen(MobileApplicationSettingsWorkScreen.class.getName())));
		
		assertEquals("#2e7d32", XmlWorker.readNode(new File(System.getProperty("Configuration.basedir"), "apps/shop/mobile_style.xml")).getNodeValue("/style/theme/color"));
		
		NewWorkScreenWizardTest.run(app::doModules);
		GuideTest.click(robot, button(whole(ModulesWorkScreen.class), "okButton"));
		
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
	/**
	 * An image selector of Settings/Mobile made read-only before it is shown stays so, and it holds its group panel
	 * with its image and colour selectors once, after it is added again and after its group panel was switched off and on.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testImageSelectorGroup() throws Throwable
	{
		NewWorkScreenWizardTest.run(shop.visionX.getCurrentApplication()::doMobileSettings);
		IWorkScreen mobile = whole(MobileApplicationSettingsWorkScreen.class);
		
		assertEquals(List.of(1, 2, false, false), MarketplaceTest.onEdt(() ->
		{
			ImageSelectorGroup background = (ImageSelectorGroup)GatePassed.get(mobile, MobileApplicationSettingsWorkScreen.class, "backgroundSelector");
			IContainer parent = background.getParent();
			int index = parent.indexOf(background);
			Object constraints = ((UIFormLayout)parent.getLayout()).getConstraints(background);
			
			ImageSelectorGroup group = new ImageSelectorGroup(null, "Application Background", 160, 
			                                                  (IDataBook)GatePassed.get(mobile, MobileApplicationSettingsWorkScreen.class, "mobileStyleBook"), "DESKTOP_ICON", "DESKTOP_COLOR");
			group.setEditable(false);
			parent.remove(background);
			parent.add(group, constraints, index);
			parent.remove(group);
			parent.add(group, constraints, index);
			group.setGroupVisible(false);
			group.setGroupVisible(true);
			
			IContainer panel = (IContainer)group.getComponent(0);
			List<Object> shown = List.of(group.getComponentCount(), panel.getComponentCount(), ((ImageSelector)panel.getComponent(0)).isEditable(), group.isEditable());
			
			parent.remove(group);
			parent.add(background, constraints, index);
			
			return shown;
		}));
		
		GuideTest.click(new Robot(), button(mobile, "cancelButton"));
		MarketplaceTest.waitFor(() -> Boolean.valueOf(!shop.visionX.isOpen(MobileApplicationSettingsWorkScreen.class.getName())));
		
		assertEquals(new ArrayList<Throwable>(), errors);
	}
	
	/**
	 * Waits until a screen is open and checks that its frame, its OK and its Cancel lie whole in the window.
	 * 
	 * @param pScreen the screen's class
	 * @return the screen
	 * @throws Throwable if a part is cut off
	 */
	private static IWorkScreen whole(Class<?> pScreen) throws Throwable
	{
		MarketplaceTest.waitFor(() -> Boolean.valueOf(shop.visionX.isOpen(pScreen.getName()) || !errors.isEmpty()));
		
		IWorkScreen screen = shop.visionX.getOpenWorkScreens(pScreen.getName())[0];
		
		whole(screen, button(screen, "okButton"), button(screen, "cancelButton"));
		
		return screen;
	}
	
	/**
	 * Checks that the frame of a screen or components lie whole in the window, where they show.
	 * 
	 * @param pParts the screens and components
	 * @throws Throwable if a part is cut off
	 */
	private static void whole(Object... pParts) throws Throwable
	{
		NewWorkScreenWizardTest.run(() ->
		{
			for (Object part : pParts)
			{
				Component comp = (Component)(part instanceof IWorkScreen ? SwingUtilities.getAncestorOfClass(JInternalFrame.class, (Component)((IWorkScreen)part).getResource()) 
				                                                          : ((IComponent)part).getResource());
				
				if (comp instanceof JInternalFrame || comp.isShowing())
				{
					assertEquals(new Rectangle(comp.getSize()), ((JComponent)comp).getVisibleRect(), comp.getName());
				}
			}
		});
	}
	
	/**
	 * Gets the menu that holds an entry in the application's menu.
	 * 
	 * @param pApp the application
	 * @param pItem the entry's text
	 * @return the menu's text
	 */
	private static String menuOf(EmbeddedApplication pApp, String pItem)
	{
		for (IMenuItem item : ((ProjX)pApp.getApplication()).getMenu().getMenuItems())
		{
			if (pItem.equals(item.getText()))
			{
				return ((IMenuItem)item.getParent()).getText();
			}
		}
		return null;
	}
	
	/**
	 * Gets a button of a screen's footer.
	 * 
	 * @param pScreen the screen
	 * @param pName the button's field
	 * @return the button
	 */
	private static UIButton button(IWorkScreen pScreen, String pName)
	{
		return (UIButton)GatePassed.get(pScreen, StyledWorkScreen.class, pName);
	}
	
}	// SettingsMenuTitleTest
