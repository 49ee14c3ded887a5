package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.Login;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.screens.AddOnsWorkScreen;
import com.obnodor.visionx.screens.AdminDataSourceWorkScreen;
import com.obnodor.visionx.screens.DataTypesWorkScreen;
import com.obnodor.visionx.screens.KeystoreWorkScreen;
import com.obnodor.visionx.screens.StoreManagerWorkScreen;
import com.obnodor.visionx.screens.UserDataSourceWorkScreen;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.IComponent;

/**
 * Tests the administrator's menu after the setup, behind the licence gate (the VisionX zone's access
 * controller gives the setup's administrator the role <code>Administrator</code> and the work screens of
 * the repository): the Admin and Tools tabs of the program's menu hold the administrator's items, each of
 * which opens its screen, and the user data-source screen keeps what the user types. The store stand-in
 * runs as the README starts it.
 */
public class AdminMenuTest
{
	/** the errors shown to the user. */
	private static final List<Throwable> ERRORS = new ArrayList<Throwable>();
	
	/** the store's server. */
	private static Process store;
	
	/** the program after its setup and login. */
	private static ShopAfterSetup program;
	
	/**
	 * Starts the store's server, sets VisionX up and logs its administrator in.
	 * 
	 * @throws Throwable if the start fails
	 */
	@BeforeAll
	public static void setUp() throws Throwable
	{
		// The whole class is skipped without a display or a database, so tearDown must cope with
		// store and program still being null.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Assumptions.assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null, "no database");
		
		int port;
		
		// Port 0 lets the system choose a free port; the socket is closed right away so the store
		// can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		
		store = MarketplaceTest.startStore(port);
		
		program = new ShopAfterSetup("adm", ERRORS, false, "http://localhost:" + port + "/", 
		                             ProductFeature.Development, ProductFeature.StoreManager, ProductFeature.PdfReporting);
	}
	
	/**
	 * Closes the program and stops the store's server.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterAll
	public static void tearDown() throws Throwable
	{
		// The nested finally stops the store's process even when closing the program throws.
		try
		{
			if (program != null)
			{
				program.close();
			}
		}
		finally
		{
			if (store != null)
			{
				store.destroy();
			}
		}
	}
	
	/**
	 * The menu has the tabs Main, Tools and Admin (no second Tools tab, no tab of hidden screens); Admin
	 * holds Settings, Admin Datasources, User Datasources, Data Types, Keystores and, once the Marketplace is
	 * connected, Store Manager; Tools holds AddOns. Each item opens its screen.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testAdministratorsMenu() throws Throwable
	{
		// All tests share this one program, so its menu state depends on the other tests having
		// restored what they changed.
		VisionX visionX = program.visionX;
		
		assertTrue(visionX.isAdministrator());
		
		// The tab titles are read on the event thread from the TabMenu's private tabBar, in the
		// order the tabs appear.
		List<String> tabs = MarketplaceTest.onEdt(() ->
		{
			List<String> titles = new ArrayList<String>();
			
			for (IComponent tab : ((UIPanel)GatePassed.get(visionX.getMenu(), TabMenu.class, "tabBar")).getComponents())
			{
				titles.add(((TabMenu.Tab)tab).getTitle());
			}
			
			return titles;
		});
		
		// An exact list, so a second Tools tab or a tab of hidden screens would make it fail.
		assertEquals(List.of("Main", "Tools", "Admin"), tabs);
		
		// Items are given as menu paths or as screen class names, both of which getMenu().get
		// accepts as the shown code uses them.
		assertTab("Admin/", "Admin/Settings", AdminDataSourceWorkScreen.class.getName(), UserDataSourceWorkScreen.class.getName(), 
		          DataTypesWorkScreen.class.getName(), KeystoreWorkScreen.class.getName(), "Admin/Store Manager");
		assertTab("Tools/", AddOnsWorkScreen.class.getName());
		
		for (Class<? extends StyledWorkScreen> screen : List.of(AdminDataSourceWorkScreen.class, UserDataSourceWorkScreen.class, DataTypesWorkScreen.class, KeystoreWorkScreen.class,
		                                                        AddOnsWorkScreen.class))
		{
			// Each screen is cancelled right after it opened, so the next click starts with
			// nothing open and isOpen can confirm the close.
			StyledWorkScreen opened = click(screen.getName(), screen);
			
			NewWorkScreenWizardTest.run(opened::doCancel);
			
			assertFalse(visionX.isOpen(screen.getName()));
		}
		
		// Store Manager has to stay hidden until the Marketplace has been connected below.
		assertFalse(visionX.getMenu().isItemVisible("Admin/Store Manager"));
		
		// the Marketplace button is selected by the click that calls doSolutionStore
		NewWorkScreenWizardTest.run(() ->
		{
			((UIToggleButton)GatePassed.get(visionX, VisionX.class, "marketplaceToggle")).setSelected(true);
			visionX.doSolutionStore();
		});
		
		MarketplaceTest.waitFor(() -> visionX.getMenu().isItemVisible("Admin/Store Manager") && visionX.storeManager.items.size() == 2);
		
		StoreManagerWorkScreen manager = click("Admin/Store Manager", StoreManagerWorkScreen.class);
		
		NewWorkScreenWizardTest.run(manager::doCancel);
		
		// the reload that the closed store manager asked for
		NewWorkScreenWizardTest.run(() -> { });
		
		// Comparing with an empty list prints any collected errors when the assert fails.
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * After the login, and after a change of the language whose menu is built again, each item of the Admin
	 * tab is there once: Settings and Solution Manager, which the program adds to the built menu, too.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testAdminItemsOnce() throws Throwable
	{
		VisionX visionX = program.visionX;
		// The current language is kept so the finally block can restore it for the other tests.
		String language = visionX.getLanguage();
		
		List<String> items = adminItems();
		
		assertTrue(items.containsAll(List.of("Settings", "Solution Manager")), items.toString());
		// A set drops duplicates, so equal sizes mean every text appears once; ["Settings",
		// "Settings"] would give 1 against 2.
		assertEquals(new LinkedHashSet<String>(items).size(), items.size(), items.toString());
		
		try
		{
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.setLanguage("de");
				visionX.reloadMenu();
			});
			
			// The rebuilt menu must hold the same texts in the same order, with the items the
			// program adds not added twice.
			assertEquals(items, adminItems());
		}
		finally
		{
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.setLanguage(language);
				visionX.reloadMenu();
			});
		}
	}
	
	/**
	 * After the login the Main tab shows Logout and not Login, after the logout Login and not Logout; the
	 * administrator logs in again. The File menu of an application started from its card shows the same before
	 * and after its logout.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testLoginAndLogoutItems() throws Throwable
	{
		// items gives [Login visible, Logout visible], so [false, true] is the logged-in state.
		assertEquals(List.of(Boolean.FALSE, Boolean.TRUE), items(program.visionX));
		
		try
		{
			NewWorkScreenWizardTest.run(() -> program.visionX.doLogout(null));
			
			assertEquals(List.of(Boolean.TRUE, Boolean.FALSE), items(program.visionX));
		}
		finally
		{
			// Logging in again in finally keeps the shared program usable for the other tests even
			// if the assert fails.
			program.login();
		}
		
		assertEquals(List.of(Boolean.FALSE, Boolean.TRUE), items(program.visionX));
		
		// A new application is created, and doBack returns to the launcher, where the test waits
		// for the application's "shop" card button to appear.
		program.newApplication("Shop", "adm_shop", ERRORS);
		
		Container frame = (Container)program.visionX.getLauncher().getResource();
		
		NewWorkScreenWizardTest.run(() -> program.visionX.getCurrentApplication().doBack());
		MarketplaceTest.waitFor(() -> Boolean.valueOf(program.visionX.getCurrentApplication() == null && NewApplicationTest.findButton(frame, "shop") != null));
		// Starting the application from its card is the case under test, not the application the
		// wizard left open.
		NewWorkScreenWizardTest.run(() -> NewApplicationTest.findButton(frame, "shop").doClick());
		
		// The running application is a ProjX, so the same items helper reads its File menu.
		ProjX application = (ProjX)program.visionX.getCurrentApplication().getApplication();
		
		try
		{
			assertEquals(List.of(Boolean.FALSE, Boolean.TRUE), items(application));
			
			NewWorkScreenWizardTest.run(() -> button(application.getMenu().get("File/Logout")[0]).doClick());
			
			assertEquals(List.of(Boolean.TRUE, Boolean.FALSE), items(application));
		}
		finally
		{
			// Going back to VisionX in finally leaves the launcher as the other tests expect it.
			NewWorkScreenWizardTest.run(() -> program.visionX.getCurrentApplication().doBack());
		}
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * Main/Change password refuses a wrong current password with its message in the dialog; with the right one
	 * it changes the password and closes; Cancel closes it. After the logout from the menu the login tab reads
	 * Welcome: the old password is refused with its error on the tab, the new one logs in. The password is set
	 * back.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testChangePassword() throws Throwable
	{
		VisionX visionX = program.visionX;
		// The login tab and its private welcome label are read before the logout, because the
		// label later shows the login result.
		TabLogin tab = (TabLogin)visionX.getLogin();
		UILabel heading = (UILabel)GatePassed.get(tab, TabLogin.class, "welcomeLabel");
		
		try
		{
			// With a wrong current password the dialog must stay open and show its error instead
			// of closing.
			Login dialog = changePassword("wrong", "admin2", "OK");
			
			assertTrue(MarketplaceTest.onEdt(() -> Boolean.valueOf(((Component)dialog.getResource()).isShowing())).booleanValue());
			assertEquals("Invalid password for 'admin'!", dialog.getError());
			
			// Only the current password is corrected; the new password "admin2" typed by
			// changePassword is still in the dialog.
			NewWorkScreenWizardTest.run(() -> dialog.setPassword("admin"));
			NewWorkScreenWizardTest.run(() -> button(dialog.getButtonPanel(), "OK").doClick());
			
			// Both the dialog closed by OK and a freshly opened dialog closed by Cancel must no
			// longer be showing.
			for (Login closed : List.of(dialog, changePassword(null, null, "Cancel")))
			{
				assertFalse(MarketplaceTest.onEdt(() -> Boolean.valueOf(((Component)closed.getResource()).isShowing())).booleanValue());
			}
			
			NewWorkScreenWizardTest.run(() -> button(visionX.getMenu().get("File/Logout")[0]).doClick());
			
			assertEquals("Welcome", MarketplaceTest.onEdt(heading::getText));
			
			// The old password must now fail: the program stays disconnected and the welcome label
			// shows the error.
			logon(tab, "admin");
			
			assertFalse(visionX.isConnected());
			assertEquals("Invalid password for 'admin'!", MarketplaceTest.onEdt(heading::getText));
			
			logon(tab, "admin2");
			
			assertTrue(visionX.isConnected());
			
			// Changing back to "admin" lets later logins, including program.login in finally, use
			// the original password.
			changePassword("admin2", "admin", "OK");
		}
		finally
		{
			// Logout and login in finally restore the administrator's session even if an assert
			// failed with the password changed.
			NewWorkScreenWizardTest.run(() -> visionX.doLogout(null));
			program.login();
		}
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * Opens Main/Change password, types the current and the new password and clicks a button of the dialog.
	 * 
	 * @param pPassword the current password
	 * @param pNewPassword the new password, typed twice
	 * @param pButton the name of the button
	 * @return the dialog
	 * @throws Throwable if the dialog can't be used
	 */
	private static Login changePassword(String pPassword, String pNewPassword, String pButton) throws Throwable
	{
		NewWorkScreenWizardTest.run(() -> button(program.visionX.getMenu().get("File/ChangePwd")[0]).doClick());
		
		// After the click, the login's component is the change-password dialog, which is then
		// filled and confirmed.
		Login dialog = (Login)program.visionX.getLogin().getComponent();
		
		NewWorkScreenWizardTest.run(() ->
		{
			// A null password and new password leave the fields empty for the Cancel case.
			dialog.setPassword(pPassword);
			dialog.setNewPassword(pNewPassword);
			button(dialog.getButtonPanel(), pButton).doClick();
		});
		
		return dialog;
	}
	
	/**
	 * Types the administrator's name and a password into the login tab and clicks Logon.
	 * 
	 * @param pTab the login tab
	 * @param pPassword the password
	 * @throws Throwable if the login can't be used
	 */
	private static void logon(TabLogin pTab, String pPassword) throws Throwable
	{
		NewWorkScreenWizardTest.run(() ->
		{
			pTab.setUserName("admin");
			pTab.setPassword(pPassword);
			// The Logon button is a private field of TabLogin and is reached through
			// GatePassed.get.
			button((IComponent)GatePassed.get(pTab, TabLogin.class, "logonButton")).doClick();
		});
	}
	
	/**
	 * Gets whether Login and Logout of an application's File menu are visible.
	 * 
	 * @param pApplication the application
	 * @return the visibility of Login and of Logout
	 * @throws Exception if the menu can't be read
	 */
	private static List<Boolean> items(ProjX pApplication) throws Exception
	{
		// Read on the event thread, since the menu belongs to the Swing UI.
		return MarketplaceTest.onEdt(() -> List.of(Boolean.valueOf(pApplication.getMenu().isItemVisible("File/Login")), 
		                                           Boolean.valueOf(pApplication.getMenu().isItemVisible("File/Logout"))));
	}
	
	/**
	 * Gets the Swing button of a button or menu item.
	 * 
	 * @param pComponent the button or menu item
	 * @return its Swing button
	 */
	private static AbstractButton button(IComponent pComponent)
	{
		// Assumes the component's resource is a Swing button or menu item; anything else throws a
		// ClassCastException.
		return (AbstractButton)((UIComponent<?>)pComponent).getResource();
	}
	
	/**
	 * Gets the Swing button of a panel's button.
	 * 
	 * @param pPanel the panel
	 * @param pName the name of the button
	 * @return its Swing button
	 */
	private static AbstractButton button(UIPanel pPanel, String pName)
	{
		// The first component of the panel with that name wins.
		for (IComponent component : pPanel.getComponents())
		{
			if (pName.equals(component.getName()))
			{
				return button(component);
			}
		}
		
		// A missing button fails at once with its name instead of a null further on.
		throw new IllegalArgumentException(pName);
	}
	
	/**
	 * Gets the texts of the buttons in the Admin tab.
	 * 
	 * @return the texts, left items first
	 * @throws Exception if the menu can't be read
	 */
	private static List<String> adminItems() throws Exception
	{
		return MarketplaceTest.onEdt(() ->
		{
			TabMenu.Tab tab = (TabMenu.Tab)program.visionX.getMenu().get("Admin/")[0];
			List<String> texts = new ArrayList<String>();
			
			// Left items come before right items, which fixes the order that testAdminItemsOnce
			// compares.
			for (UIPanel side : List.of(tab.leftItems, tab.rightItems))
			{
				for (IComponent item : side.getComponents())
				{
					// Only buttons count; other components in the panels are not menu items.
					if (item instanceof UIButton)
					{
						// a button with an image has its text as tool tip
						texts.add(CommonUtil.nvl(((UIButton)item).getText(), ((UIButton)item).getToolTipText()));
					}
				}
			}
			
			return texts;
		});
	}
	
	/**
	 * In the user data-source screen, two data sources are typed with their server, database and user, a third
	 * with a URL typed into the field that Edit URL unlocks, saved with OK and read back when the screen opens
	 * again; selecting one shows its details. A data
	 * source without a name is refused, and the screen stays open.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testUserDataSources() throws Throwable
	{
		UserDataSourceWorkScreen screen = click(UserDataSourceWorkScreen.class.getName(), UserDataSourceWorkScreen.class);
		
		// dataBook and dataSourcePage are private fields of the screen, read through
		// GatePassed.get.
		IDataBook book = (IDataBook)GatePassed.get(screen, UserDataSourceWorkScreen.class, "dataBook");
		NewDataSourcePage sourcePage = (NewDataSourcePage)GatePassed.get(screen, UserDataSourceWorkScreen.class, "dataSourcePage");
		// The page's data row is where typed values go, as the user would type them into the page.
		DataRow page = sourcePage.getDataRow();
		
		String[] columns = {"NAME", "HOST", "DATABASE", "USERNAME", "PASSWORD"};
		
		// Each insert adds a row to the navigation table, and the page values are set for that new
		// row.
		NewWorkScreenWizardTest.run(() ->
		{
			// the insert button of the navigation table, then the user types into the page
			book.insert(false);
			page.setValues(columns, new Object[] {"Sales", "dbsales", "SALES", "sales", "sales-pw"});
			
			book.insert(false);
			page.setValues(columns, new Object[] {"Stock", "dbstock", "STOCK", "stock", "stock-pw"});
			
			book.insert(false);
			page.setValues(columns, new Object[] {"Url", "dburl", "URL", "url", "url-pw"});
		});
		
		// Edit URL unlocks the URL field at once, which takes a typed URL, and locks it again when clicked off;
		// the welcome guide after the login, whose overlay takes clicks, is closed as the user closes it
		NewWorkScreenWizardTest.run(Guide::stopCurrent);
		Robot robot = new Robot();
		UIToggleButton editUrl = (UIToggleButton)GatePassed.get(sourcePage, NewDataSourcePage.class, "editUrlButton");
		UIEditor urlEditor = (UIEditor)GatePassed.get(sourcePage, NewDataSourcePage.class, "urlEditor");
		// The Swing text field behind the URL editor, whose editable state shows whether Edit URL
		// has unlocked it.
		JTextField url = (JTextField)((JVxEditor)urlEditor.getResource()).getCellEditorHandler().getCellEditorComponent();
		
		// The robot's real mouse clicks go through the same path a user's clicks take, so the
		// toggle and focus behave as in use.
		GuideTest.click(robot, editUrl);
		MarketplaceTest.waitFor(() -> Boolean.valueOf(url.isEditable()));
		GuideTest.click(robot, urlEditor);
		// Ctrl+A selects what the field already holds, so the typed URL replaces it instead of
		// being appended.
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		
		for (char key : "jdbc:postgresql://dburl:5432/urldb\n".toCharArray())
		{
			// ':' is typed as Shift plus ';', which is where the colon sits on a US keyboard
			// layout.
			int code = KeyEvent.getExtendedKeyCodeForChar(key == ':' ? ';' : key);
			
			if (key == ':')
			{
				robot.keyPress(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(code);
			robot.keyRelease(code);
			// Shift is released after every key, so it cannot stay pressed past a colon.
			robot.keyRelease(KeyEvent.VK_SHIFT);
		}
		// The trailing newline is typed as Enter; the test then waits until the URL has reached
		// the page's data row.
		MarketplaceTest.waitFor(() -> Boolean.valueOf("jdbc:postgresql://dburl:5432/urldb".equals(page.getValue("URL"))));
		// A second click on Edit URL must lock the field again.
		GuideTest.click(robot, editUrl);
		MarketplaceTest.waitFor(() -> Boolean.valueOf(!url.isEditable()));
		
		// OK saves all three data sources and closes the screen.
		NewWorkScreenWizardTest.run(screen::doOk);
		
		assertFalse(program.visionX.isOpen(UserDataSourceWorkScreen.class.getName()));
		
		// Opening the screen again shows what was stored, not what is still in memory from the
		// first screen.
		UserDataSourceWorkScreen reopened = click(UserDataSourceWorkScreen.class.getName(), UserDataSourceWorkScreen.class);
		
		IDataBook rows = (IDataBook)GatePassed.get(reopened, UserDataSourceWorkScreen.class, "dataBook");
		DataRow details = ((NewDataSourcePage)GatePassed.get(reopened, UserDataSourceWorkScreen.class, "dataSourcePage")).getDataRow();
		
		List<String> saved = MarketplaceTest.onEdt(() ->
		{
			// reload reads the rows back from storage before they are listed.
			rows.reload();
			
			List<String> values = new ArrayList<String>();
			
			for (int i = 0; i < rows.getRowCount(); i++)
			{
				values.add(rows.getDataRow(i).getValueAsString("NAME") + " " + rows.getDataRow(i).getValueAsString("URL") + " " 
				           + rows.getDataRow(i).getValueAsString("USERNAME"));
			}
			
			// Selecting row 1 must fill the details page with the "Stock" data source, as checked
			// below.
			rows.setSelectedRow(1);
			
			return values;
		});
		
		// Rows typed with host and database get an Oracle thin URL with port 1521: HOST "dbsales"
		// and DATABASE "SALES" give jdbc:oracle:thin:@dbsales:1521:SALES. The row with a typed URL
		// keeps it.
		assertEquals(List.of("Sales jdbc:oracle:thin:@dbsales:1521:SALES sales", "Stock jdbc:oracle:thin:@dbstock:1521:STOCK stock", 
		                     "Url jdbc:postgresql://dburl:5432/urldb url"), saved);
		
		assertEquals("Stock", details.getValue("NAME"));
		assertEquals("dbstock", details.getValue("HOST"));
		assertEquals("stock", details.getValue("USERNAME"));
		
		NewWorkScreenWizardTest.run(() ->
		{
			rows.insert(false);
			// The NAME is left null, which the save must refuse.
			details.setValues(columns, new Object[] {null, "dbnone", "NONE", "none", "none-pw"});
		});
		
		Throwable refused = assertThrows(Exception.class, () -> NewWorkScreenWizardTest.run(reopened::doOk));
		
		// The innermost cause carries the database's message, which names the column.
		while (refused.getCause() != null)
		{
			refused = refused.getCause();
		}
		
		// the repository's NAME may not be null
		assertTrue(refused.getMessage().contains("\"name\""), refused.getMessage());
		
		// The refused save leaves the screen open, so the user can fix the row.
		assertTrue(program.visionX.isOpen(UserDataSourceWorkScreen.class.getName()));
		
		// Cancel drops the unsaved row, and the reload below still finds only the three saved
		// rows.
		NewWorkScreenWizardTest.run(reopened::doCancel);
		
		assertEquals(3, MarketplaceTest.onEdt(() -> 
		{
			rows.reload();
			
			return Integer.valueOf(rows.getRowCount());
		}).intValue());
	}
	
	/**
	 * Asserts that the items of a tab are there and in that tab.
	 * 
	 * @param pTab the path of the tab
	 * @param pItems the paths of the items
	 * @throws Exception if the menu can't be read
	 */
	private static void assertTab(String pTab, String... pItems) throws Exception
	{
		// The tab's own component holds the leftItems and rightItems panels in which the items
		// must sit.
		TabMenu.Tab tab = (TabMenu.Tab)program.visionX.getMenu().get(pTab)[0];
		
		for (String item : pItems)
		{
			// Each path must resolve to at least one component, and the first must be a direct
			// child of one of this tab's panels.
			IComponent[] components = program.visionX.getMenu().get(item);
			
			assertNotNull(components, item);
			assertTrue(MarketplaceTest.onEdt(() -> Boolean.valueOf(components[0].getParent() == tab.leftItems 
			                                                       || components[0].getParent() == tab.rightItems)), item);
		}
	}
	
	/**
	 * Clicks a menu item and waits until it opened its screen.
	 * 
	 * @param <T> the screen's type
	 * @param pItem the path of the item
	 * @param pScreen the screen's class
	 * @return the opened screen
	 * @throws Throwable if no screen opens
	 */
	private static <T> T click(String pItem, Class<T> pScreen) throws Throwable
	{
		// The click goes through the item's Swing button, as a user's click would.
		NewWorkScreenWizardTest.run(() -> button(program.visionX.getMenu().get(pItem)[0]).doClick());
		
		// Waiting also ends once an error appears, and the assert below then reports it instead of
		// waiting for a screen that won't open.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(program.visionX.isOpen(pScreen.getName()) || !ERRORS.isEmpty()));
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
		
		// The first open work screen of that class is the one just opened, cast to the requested
		// type.
		return pScreen.cast(program.visionX.getOpenWorkScreens(pScreen.getName())[0]);
	}
	
}	// AdminMenuTest
