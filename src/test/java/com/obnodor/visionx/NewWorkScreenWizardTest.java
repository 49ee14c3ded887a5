/*
 * Drives the new-screen wizard and the table editors inside it, partly by setting data books
 * directly and partly with a real java.awt.Robot; each test gets its own program instance from
 * ShopAfterSetup under its own database prefix. The static helpers take the program and the error
 * list as parameters, so NewApplicationWizardTest calls newScreen and waitForWizard as well. The
 * usual path is toDataPage on the event thread to reach the column page, filling in columns,
 * finishWizard, then opened, which waits for the wizard to close, for the new screen class to show
 * up in the application and for the designer's reload to finish. Mouse and keyboard steps run in
 * the test thread and read Swing state through MarketplaceTest.onEdt; every test closes its
 * ShopAfterSetup in finally.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.obnodor.apps.components.RadioButtonGroupEditor;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.ui.swing.ext.JVxIcon;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.visionx.components.overlay.OverlayContent;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.designer.customizer.WorkScreenConfigCustomizer;
import com.obnodor.visionx.screens.AdminDataSourceWorkScreen;
import com.obnodor.visionx.screens.DataTypesWorkScreen;
import com.obnodor.visionx.screens.UserDataSourceWorkScreen;
import com.obnodor.visionx.uigenerator.options.UniversalWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataBook;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Tests the new-screen wizard in the running program after its setup, behind the licence gate: a new
 * application (made by the new-application wizard) gets a screen on a new table and one on that table as an
 * existing table from the wizard's generator; the wizard's open task opens each from the menu, and the opened
 * screen and the designer's instance show the table's rows and are known by the screen's class name and title;
 * leaving design mode reopens the application's own screens; an empty or taken name is refused. Runs against
 * PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code> and
 * needs a display; skipped without them.
 */
public class NewWorkScreenWizardTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program. */
	private VisionX visionX;
	
	/**
	 * Runs code in the UI thread.
	 * 
	 * @param pCode the code
	 * @throws Throwable if the code fails
	 */
	static void run(Executable pCode) throws Throwable
	{
		// Must not be called on the event thread: invokeAndWait throws an Error there, so callers
		// keep sleeps and robot steps outside it.
		Throwable[] error = new Throwable[1];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				pCode.execute();
			}
			catch (Throwable th)
			{
				error[0] = th;
			}
		});
		
		if (error[0] != null)
		{
			// Rethrows in the calling thread, so an assertion failed inside the task fails the
			// test.
			throw error[0];
		}
	}
	
	/**
	 * Waits until the wizard closed.
	 * 
	 * @param pVisionX the program
	 * @param pErrors the errors shown to the user
	 * @throws Throwable if waiting fails
	 */
	static void waitForWizard(VisionX pVisionX, List<Throwable> pErrors) throws Throwable
	{
		// Waits up to 600 sleeps of 100 ms, about a minute, while the wizard is open, and stops at
		// the first reported error.
		for (int i = 0; i < 600 && pVisionX.getWizardManager().isWizardOpen() && pErrors.isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		
		// the post tasks run later in the UI thread
		run(() -> { });
		
		// A comparison with an empty list prints every collected throwable on failure.
		assertEquals(new ArrayList<Throwable>(), pErrors);
	}
	
	/**
	 * Opens the new-screen wizard for a screen and goes to its data page, in the UI thread.
	 * 
	 * @param pVisionX the program
	 * @param pTitle the screen's title
	 * @param pExisting <code>true</code> for the existing tables of the data sources
	 * @return the wizard's frame
	 * @throws Throwable if the wizard fails
	 */
	static WizardFrame toDataPage(VisionX pVisionX, String pTitle, boolean pExisting) throws Throwable
	{
		// Must run on the event thread; callers wrap it in run.
		pVisionX.getCurrentApplication().doNewScreen();
		
		WizardFrame frame = pVisionX.getWizardManager().getCurrentWizardFrame();
		// The title is set on the workScreens book before any page change, so the pages that
		// follow see it.
		frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", pTitle);
		
		// Stops at the first WorkScreenDataPageNew; every page before it is passed with
		// nextWizardPage.
		while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
		{
			// Compares the exact class, so only plain DecisionWizardPage instances get index 1
			// chosen; other pages keep their defaults.
			if (pExisting && frame.getCurrentWizardPage().getClass() == DecisionWizardPage.class)
			{
				// the existing tables of the data sources
				((DecisionWizardPage)frame.getCurrentWizardPage()).setSelectedIndex(1);
			}
			
			frame.nextWizardPage();
		}
		
		return frame;
	}
	
	/**
	 * Makes a screen with the new-screen wizard's generator: on a new table <code>customers</code> with a column
	 * <code>Name</code>, or on that table as an existing one; waits until the wizard's open task opened it.
	 * 
	 * @param pVisionX the program
	 * @param pErrors the errors shown to the user
	 * @param pTitle the screen's title
	 * @param pExisting <code>true</code> for the existing table
	 * @return the opened screen
	 * @throws Throwable if the wizard fails
	 */
	static IWorkScreen newScreen(VisionX pVisionX, List<Throwable> pErrors, String pTitle, boolean pExisting) throws Throwable
	{
		ProjX app = (ProjX)pVisionX.getCurrentApplication().getApplication();
		// Counted before the wizard runs, so opened can tell the new screen by the count rising by
		// one.
		int count = app.getWorkScreens().length;
		
		run(() ->
		{
			WizardFrame frame = toDataPage(pVisionX, pTitle, pExisting);
			
			// The data page's book holds the table or columns to generate, one row each.
			IDataBook columns = ((WorkScreenDataPageNew)frame.getCurrentWizardPage()).getDataBook();
			
			if (pExisting)
			{
				// the table the user picks
				columns.setSelectedRow(0);
				// Row 0 becomes the table customers in schema public, labelled Customers; it must
				// already exist, which in testNewScreens the first newScreen call ensures.
				columns.setValues(new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"}, new String[] {"Customers", "customers", "public"});
			}
			else
			{
				// the column that the user types into the table's empty row
				columns.setSelectedRow(columns.getRowCount() - 1);
				// The last row is the empty one a user would type into; setting LABEL there gives
				// the new table its column Name.
				columns.setValue("LABEL", "Name");
			}
			
			// Finish is asked for inside the same task, after the values are in place.
			frame.finishWizard();
		});
		
		// opened runs in the test thread because it sleeps between its checks.
		return opened(pVisionX, pErrors, pTitle, count);
	}
	
	/**
	 * Waits until the finished new-screen wizard closed and its open task opened the new screen.
	 * 
	 * @param pVisionX the program
	 * @param pErrors the errors shown to the user
	 * @param pTitle the screen's title
	 * @param pCount the number of the application's screens before
	 * @return the opened screen
	 * @throws Throwable if waiting fails
	 */
	static IWorkScreen opened(VisionX pVisionX, List<Throwable> pErrors, String pTitle, int pCount) throws Throwable
	{
		// The application is taken once, before the wait, and reused for all checks below.
		ProjX app = (ProjX)pVisionX.getCurrentApplication().getApplication();
		
		waitForWizard(pVisionX, pErrors);
		
		// Only spaces are removed, case is kept: "Customer list" in application shop becomes
		// apps.shop.screens.CustomerlistWorkScreen.
		String className = "apps." + pVisionX.getCurrentApplication().getApplicationName() + ".screens." + pTitle.replace(" ", "") + "WorkScreen";
		
		// the wizard's menu update and open task run after its other tasks: the screen that the wizard added to
		// the user's role and the menu is opened (in design mode, the designer's instance of the class)
		for (int i = 0; i < 100 && (!app.containsWorkScreen(className) || app.getWorkScreens().length == pCount); i++)
		{
			Thread.sleep(100);
		}
		
		// Exactly one more screen than before: the new screen is opened once.
		assertTrue(app.containsWorkScreen(className), className);
		assertEquals(pCount + 1, app.getWorkScreens().length, className);
		
		// the designer's reload of all screens, which the wizard requested, is done
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(GatePassed.get(pVisionX.getWizardManager().getDesigner(), UIDesigner.class, "enableMerge")); i++)
		{
			Thread.sleep(100);
		}
		
		// The first open instance of the class; the assertions above ensure that one exists.
		return app.getOpenWorkScreens(className)[0];
	}
	
	/**
	 * A new application gets two screens from the new-screen wizard, which open and show their rows; an empty or
	 * taken name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testNewScreens() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The prefix i22 names this test's databases; the shop's database is reached as i22_shop.
		ShopAfterSetup shop = new ShopAfterSetup("i22", errors);
		// adminUrl ends in /postgres, so replacing that part gives the URL of the shop's database
		// below.
		String adminUrl = shop.adminUrl;
		
		try
		{
			visionX = shop.visionX;
			
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			List<IWorkScreen> opened = new ArrayList<IWorkScreen>();
			
			for (String title : new String[] {"Customers", "Customer list"})
			{
				// The first call makes the new table customers, the second builds on it as an
				// existing table, as pExisting is true once a screen has been opened.
				opened.add(newScreen(visionX, errors, title, !opened.isEmpty()));
				
				if (opened.size() == 1)
				{
					// the "Next steps" guide shows the VisionX tool bar's button after the wizard's menu reload
					run(() -> assertEquals("afterFirstScreen", Guide.getCurrent() != null ? Guide.getCurrent().getTourName() : null));
					
					GatePassed.execute(adminUrl.replace("/postgres", "/i22_shop"), "insert into customers (name) values ('Anna')", "insert into customers (name) values ('Ben')");
				}
				
				String className = "apps.shop.screens." + title.replace(" ", "") + "WorkScreen";
				
				// the designer's instance is known by the screen's class name and has the screen's title
				assertEquals(1, app.getOpenWorkScreens(className).length, className);
				// The title is read from the internal frame that holds the last opened screen.
				assertEquals(title, ((IInternalFrame)app.getContainer(opened.get(opened.size() - 1))).getTitle());
				
				// the opened screen and the designer's instance show the rows
				run(() ->
				{
					// The sub connection is named after the class without its WorkScreen suffix.
					SubConnection sub = app.getConnection().createSubConnection(VisionXUtil.removeWorkScreenSuffix(className));
					sub.open();
					
					// Checks the opened screen and a fresh instance that the designer loads
					// through the sub connection.
					for (IWorkScreen screen : new IWorkScreen[] {opened.get(opened.size() - 1), 
					                                            visionX.getWizardManager().getDesigner().loadWorkScreen(null, className, sub, null)})
					{
						IDataBook book = ((DataSourceWorkScreen)screen).getDataSource().getDataBooks()[0];
						// reload and then fetchAll, so getRowCount counts every row rather than
						// only those fetched so far.
						book.reload();
						book.fetchAll();
						
						assertEquals(2, book.getRowCount(), className);
						assertEquals("Anna", book.getDataRow(0).getValue("NAME"));
					}
				});
			}
			
			// an empty and a taken name are refused
			run(() ->
			{
				visionX.getCurrentApplication().doNewScreen();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				IDataBook screens = frame.getWizardManager().getDataBook("workScreens");
				
				// A null TITLE must give the empty-title message, and "Customers", already used
				// above, the "already exists" message.
				screens.setValue("TEXT", null);
				assertEquals("\"Title\" may not be empty!", frame.getCurrentWizardPage().getErrorMessage());
				
				screens.setValue("TEXT", "Customers");
				assertEquals("Application screen with the name \"CustomersWorkScreen\" already exists!", frame.getCurrentWizardPage().getErrorMessage());
				
				// Cancelled, so no third screen is made.
				frame.cancelWizard();
			});
			
			// leaving design mode reopens the screens as the application's own screens
			run(() ->
			{
				// Leaving design mode replaces the designer's instances with the application's own
				// screens, which are read right after.
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				IWorkScreen[] screens = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens();
				// Compared as sets, as the order of the two screens is not fixed.
				assertEquals(2, screens.length);
				assertEquals(new HashSet<String>(Arrays.asList("apps.shop.screens.CustomersWorkScreen", "apps.shop.screens.CustomerlistWorkScreen")), 
				             new HashSet<String>(Arrays.asList(screens[0].getClass().getName(), screens[1].getClass().getName())));
			});
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// In finally, so the program and its databases are closed even when an assertion
			// failed.
			shop.close();
		}
	}
	
	/**
	 * Wizards opened while the designer shows a screen take the real mouse's clicks and fit in the program's
	 * window: the New Screen button's wizard is clicked through, a column's data type picked in its
	 * table cell, whose arrow leaves the choices open after one click, five times, and makes the screen,
	 * which the designer shows; the designer's edit-table wizard takes a click on its page and on Cancel; every
	 * shown button of the wizards lies whole in the window; afterwards a click on the screen's table selects it in
	 * the designer.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testClicksInDesigner() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Prefix wcl; its shop database is wcl_shop, queried further down.
		ShopAfterSetup shop = new ShopAfterSetup("wcl", errors);
		
		try
		{
			visionX = shop.visionX;
			
			// A first screen is made directly, so the designer shows a screen while the mouse
			// clicks below happen.
			newScreen(visionX, errors, "Customers", false);
			
			// the "Next steps" guide of the first screen is closed
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null));
			// stopCurrent runs on the event thread after the guide has appeared.
			run(Guide::stopCurrent);
			
			// and the designer's overview guide, whose start was queued, that blocks clicks beside its marks
			Robot robot = new Robot();
			// waitForIdle lets the queued overview guide start before it is stopped, so it does
			// not block the first real click.
			robot.waitForIdle();
			run(Guide::stopCurrent);
			
			// A real mouse click on the New Screen button; the wizard opens asynchronously, hence
			// the wait that follows.
			GuideTest.click(robot, visionX.getCurrentApplication().newScreenButton);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.getWizardManager().isWizardOpen()));
			
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			// Only the title is set directly; every page change below is a mouse click.
			run(() -> frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", "Orders"));
			
			while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
			{
				Object page = frame.getCurrentWizardPage();
				
				// inWindow first asserts that each visible button lies whole in the window, then
				// Next is clicked.
				GuideTest.click(robot, inWindow(frame).getForwardButton());
				// Waits until the page object changes, since the click's effect arrives on the
				// event thread later.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(frame.getCurrentWizardPage() != page));
			}
			
			// the new column's label typed into the table's empty row, its data type picked from its cell's choices
			IDataBook columns = ((WorkScreenDataPageNew)frame.getCurrentWizardPage()).getDataBook();
			JTable table = table(columns).getJTable();
			
			// Clicks the middle of the LABEL cell of the last, empty row and waits until its
			// editor holds the focus, so the robot's keys go there.
			click(robot, table, lastCell(columns, "LABEL"));
			editing(table);
			
			for (char key : "amount".toCharArray())
			{
				// The extended key code per character types "amount" key by key, without shift.
				robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(key));
				robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(key));
			}
			// Lets the keystrokes be handled before the next cell is clicked.
			robot.waitForIdle();
			
			// one click on the cell's arrow leaves its choices open, five times, the last one picks Date
			for (int i = 0; i < 5; i++)
			{
				// Recomputed every pass, as the table can resize its columns after a change.
				Rectangle cell = lastCell(columns, "DATATYPE_NAME");
				
				// A strip 4 pixels wide, 8 pixels in from the cell's right edge, on the arrow: for
				// a cell at x 200 and 100 wide it spans 292 to 296 and the click lands at 294.
				click(robot, table, new Rectangle(cell.x + cell.width - 8, cell.y, 4, cell.height));
				// Gives the popup time to open before it is checked.
				Thread.sleep(800);
				
				// While editing, the cell's editor component is a JComboBox.
				JComboBox<?> combo = (JComboBox<?>)MarketplaceTest.onEdt(table::getEditorComponent);
				assertTrue(MarketplaceTest.onEdt(combo::isPopupVisible), "click " + i);
				
				// The combo's popup is its first accessible child; its list is what the robot
				// clicks.
				JList<?> choices = ((ComboPopup)combo.getAccessibleContext().getAccessibleChild(0)).getList();
				// Passes 0 to 3 pick the entry after the selected one, wrapping at the end: with
				// 10 entries and index 9 selected, (9 + 1) % 10 gives 0, and with none selected,
				// -1 + 1 gives 0; pass 4 looks up Date by its text.
				int entry = i == 4 ? MarketplaceTest.onEdt(() -> IntStream.range(0, choices.getModel().getSize()).filter(e -> "Date".equals(String.valueOf(choices.getModel().getElementAt(e)))).findFirst().getAsInt())
				                   : MarketplaceTest.onEdt(() -> (choices.getSelectedIndex() + 1) % choices.getModel().getSize());
				
				// Clicks the middle of that entry's bounds in the list.
				click(robot, choices, MarketplaceTest.onEdt(() -> choices.getCellBounds(entry, entry)));
				// The pick must close the popup before the next pass clicks the arrow again.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(!combo.isPopupVisible()));
			}
			
			run(() -> assertEquals("Date", columns.getValue("DATATYPE_NAME")));
			
			// Counted before Finish, for opened to spot the new screen.
			int count = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens().length;
			
			// Finish is clicked with the mouse, after checking that it lies whole in the window.
			GuideTest.click(robot, inWindow(frame).getFinishButton());
			
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			
			// the new screen, known by its class name, is the designer's current one
			IWorkScreen orders = opened(visionX, errors, "Orders", count);
			// The designer's current instance, kept under the field name "this", must be the very
			// screen that opened returned.
			run(() -> assertSame(orders, designer.getWorkScreenInstances().getFieldValue("this")));
			// The Date column named amount must come out as PostgreSQL type timestamp without time
			// zone; the id column is excluded.
			assertEquals("[amount timestamp without time zone]", EditTableWizardTest.query(shop.adminUrl.replace("/postgres", "/wcl_shop"), 
			             "select column_name || ' ' || data_type from information_schema.columns where table_name = 'orders' and column_name <> 'id'").toString());
			
			// the edit-table wizard of the designer's data tab
			DataSourceWorkScreen screen = (DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
			// The name of the designed screen's field that holds its first data book, passed below
			// as the action command of the edit-table event.
			String field = designer.getWorkScreenInstances().getFieldName(screen.getDataSource().getDataBooks()[0]);
			
			// A synthetic action event, as the data tab's button would send it.
			run(() -> designer.doEditTable(new UIActionEvent(new UIButton(), UIActionEvent.ACTION_PERFORMED, 0, 0, field)));
			
			WizardFrame editTable = visionX.getWizardManager().getCurrentWizardFrame();
			// The page's private allowChangesToggle, clicked with the real mouse below.
			UIToggleButton allowChanges = (UIToggleButton)GatePassed.get(editTable.getCurrentWizardPage(), WorkScreenDataPageNew.class, "allowChangesToggle");
			
			GuideTest.click(robot, allowChanges);
			run(() -> assertTrue(allowChanges.isSelected()));
			
			// Cancel by mouse, then the wait asserts that no error was reported.
			GuideTest.click(robot, inWindow(editTable).getCancelButton());
			waitForWizard(visionX, errors);
			assertFalse(visionX.getWizardManager().isWizardOpen());
			
			// the designer's own click selects a component of the designed screen
			IComponent grid = screen.getComponent(0);
			
			click(robot, (Component)grid.getResource(), null);
			// The designer's selection must be this very component.
			run(() -> assertSame(grid, designer.getSelectedComponent()));
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * The layout options show their label positions: in the new-screen wizard, the universal form's options
	 * show "Labels left" and "Labels top"; a click on "Labels top" stores its position, and the designed form shows
	 * its label above its editor.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testLabelPositionOption() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Prefix l64 for this test's databases.
		ShopAfterSetup shop = new ShopAfterSetup("l64", errors);
		
		try
		{
			visionX = shop.visionX;
			
			// Counted before the wizard opens, for opened below.
			int count = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens().length;
			// One-element arrays carry the frame and the picked entry out of the event-thread
			// task.
			WizardFrame[] frame = new WizardFrame[1];
			DecisionWizardPage.DecisionEntry[] form = new DecisionWizardPage.DecisionEntry[1];
			
			run(() ->
			{
				visionX.getCurrentApplication().doNewScreen();
				frame[0] = visionX.getWizardManager().getCurrentWizardFrame();
				frame[0].getWizardManager().getDataBook("workScreens").setValue("TEXT", "Orders");
				// One Next from the title page reaches the decision page that lists the layouts.
				frame[0].nextWizardPage();
				
				DecisionWizardPage page = (DecisionWizardPage)frame[0].getCurrentWizardPage();
				// Entries are matched by group text and entry text joined with a slash, e.g.
				// "Universal/Form"; get throws if no entry matches.
				form[0] = Arrays.stream(page.getDecisionEntries()).filter(e -> "Universal/Form".equals(e.getGroup().getText() + "/" + e.getText())).findFirst().get();
				page.selectDecisionEntry(form[0]);
			});
			
			// The option page belongs to the picked entry and is what the radio buttons change.
			UniversalWorkScreenLayoutOptionPage options = (UniversalWorkScreenLayoutOptionPage)form[0].getPropertyPage();
			// The cast is unchecked: the list is read from the radio button group editor's field
			// buttons, which is reached through the option page's field labelPositionEditor.
			@SuppressWarnings("unchecked")
			List<UIRadioButton> buttons = (List<UIRadioButton>)GatePassed.get(GatePassed.get(options, UniversalWorkScreenLayoutOptionPage.class, "labelPositionEditor"), RadioButtonGroupEditor.class, "buttons");
			
			// The texts are read on the event thread, in the editor's order.
			assertEquals(List.of("Labels left", "Labels top"), MarketplaceTest.onEdt(() -> buttons.stream().map(UIRadioButton::getText).toList()));
			
			Robot robot = new Robot();
			robot.waitForIdle();
			// The second button, "Labels top", is clicked with the real mouse; the option page
			// takes the change asynchronously, hence the wait for LabelPosition.Top.
			GuideTest.click(robot, buttons.get(1));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(options.getLabelPosition() == LabelPosition.Top));
			
			run(() ->
			{
				// Goes on from the decision page to the column page without the mouse.
				while (!(frame[0].getCurrentWizardPage() instanceof WorkScreenDataPageNew))
				{
					frame[0].nextWizardPage();
				}
				
				IDataBook columns = ((WorkScreenDataPageNew)frame[0].getCurrentWizardPage()).getDataBook();
				// The column Name is entered in the empty last row, giving the form one editor and
				// one label.
				columns.setSelectedRow(columns.getRowCount() - 1);
				columns.setValue("LABEL", "Name");
				
				frame[0].finishWizard();
			});
			
			// The designer's instance is cast to a container, so its editors can be searched.
			UIContainer<?> screen = (UIContainer<?>)opened(visionX, errors, "Orders", count);
			
			// the designed form's label stands above its editor
			run(() ->
			{
				Component editor = (Component)MarketplaceTest.find(screen, UIEditor.class).get(0).getResource();
				// The label is looked for among the editor's siblings by its text "Name".
				Component label = Arrays.stream(editor.getParent().getComponents()).filter(c -> c instanceof JLabel && "Name".equals(((JLabel)c).getText())).findFirst().get();
				
				// Top placement means a smaller y than the editor's and the same x.
				assertTrue(label.getY() < editor.getY() && label.getX() == editor.getX(), label.getBounds() + " " + editor.getBounds());
			});
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * Enter in a linked cell takes the shown choice: in the new-screen wizard's column table, "Date" typed
	 * into a type cell and Enter with the list closed choose Date, and the wizard stays open (its default button is
	 * Cancel); Finish makes a date column.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEnterInTypeCell() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Prefix e64; its shop database e64_shop is queried at the end.
		ShopAfterSetup shop = new ShopAfterSetup("e64", errors);
		
		try
		{
			visionX = shop.visionX;
			
			WizardFrame[] frame = new WizardFrame[1];
			IDataBook[] columns = new IDataBook[1];
			
			run(() ->
			{
				// Reaches the column page and puts the label Amount into the empty last row, all
				// in one event-thread task.
				frame[0] = toDataPage(visionX, "Orders", false);
				columns[0] = ((WorkScreenDataPageNew)frame[0].getCurrentWizardPage()).getDataBook();
				columns[0].setSelectedRow(columns[0].getRowCount() - 1);
				columns[0].setValue("LABEL", "Amount");
			});
			
			// the table has sized its columns to the typed label
			Robot robot = new Robot();
			robot.waitForIdle();
			// The type cell of the last row is clicked, then the test waits until its editor has
			// the focus.
			click(robot, table(columns[0]).getJTable(), lastCell(columns[0], "DATATYPE_NAME"));
			editing(table(columns[0]).getJTable());
			
			// D, A, T, E and then Enter are pressed without shift; Enter comes with the list
			// closed.
			for (int key : new int[] {KeyEvent.VK_D, KeyEvent.VK_A, KeyEvent.VK_T, KeyEvent.VK_E, KeyEvent.VK_ENTER})
			{
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			// Polled, since the robot's keys are handled later on the event thread.
			MarketplaceTest.waitFor(() -> Boolean.valueOf("Date".equals(columns[0].getValue("DATATYPE_NAME"))));
			// Enter did not finish the wizard; it stays open.
			assertTrue(visionX.getWizardManager().isWizardOpen());
			
			// in the cell opened again, Escape with its list open only closes the list, and Escape in the unchanged
			// cell ends its edit with Date kept
			JTable jtable = table(columns[0]).getJTable();
			// The cell is opened again; a click on it also opens the combo's list.
			click(robot, jtable, lastCell(columns[0], "DATATYPE_NAME"));
			editing(jtable);
			JComboBox<?> combo = (JComboBox<?>)MarketplaceTest.onEdt(jtable::getEditorComponent);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(combo.isPopupVisible()));
			
			// Pass 0: the first Escape only closes the list, and the table is still editing; pass
			// 1: the second Escape ends the edit.
			for (int i = 0; i < 2; i++)
			{
				robot.keyPress(KeyEvent.VK_ESCAPE);
				robot.keyRelease(KeyEvent.VK_ESCAPE);
				MarketplaceTest.waitFor(() -> Boolean.valueOf(!combo.isPopupVisible()));
				// Half a second for the edit to end before isEditing is read.
				Thread.sleep(500);
				assertEquals(i == 0, MarketplaceTest.onEdt(jtable::isEditing).booleanValue(), "Escape " + i);
			}
			// Date is kept after both Escapes.
			assertEquals("Date", columns[0].getValue("DATATYPE_NAME"));
			assertTrue(visionX.getWizardManager().isWizardOpen());
			
			run(frame[0]::finishWizard);
			waitForWizard(visionX, errors);
			
			// The Date column named amount becomes a timestamp without time zone column in the new
			// table orders.
			assertEquals("[amount timestamp without time zone]", EditTableWizardTest.query(shop.adminUrl.replace("/postgres", "/e64_shop"), 
			             "select column_name || ' ' || data_type from information_schema.columns where table_name = 'orders' and column_name <> 'id'").toString());
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * Clicks with the mouse in the middle of an area of a component.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @param pArea the area in the component, or <code>null</code> for the whole component
	 * @throws Exception if the click fails
	 */
	static void click(Robot pRobot, Component pComponent, Rectangle pArea) throws Exception
	{
		GuideTest.click(pRobot, pComponent, () ->
		{
			// With a null area the whole component is used; for a Rectangle(200, 32, 100, 16) the
			// click goes to Point(250, 40).
			Rectangle area = pArea != null ? pArea : new Rectangle(pComponent.getSize());
			
			return new Point((int)area.getCenterX(), (int)area.getCenterY());
		});
	}
	
	/**
	 * Waits until a table's cell editor has the focus, so that it takes typed keys.
	 * 
	 * @param pTable the table
	 * @throws Exception if waiting fails
	 */
	static void editing(JTable pTable) throws Exception
	{
		MarketplaceTest.waitFor(() -> 
		{
			// Read inside the polled check, so each try uses the focus owner as it stands.
			Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			
			// isEditing is checked first, so the editor component is only used while an edit is
			// running.
			return Boolean.valueOf(pTable.isEditing() && SwingUtilities.isDescendingFrom(focus, pTable.getEditorComponent()));
		});
	}
	
	/**
	 * Gets the area of a column's cell in the last row of a book's table.
	 * 
	 * @param pBook the book
	 * @param pColumn the column
	 * @return the area in the table
	 * @throws Exception if the table fails
	 */
	private static Rectangle lastCell(IDataBook pBook, String pColumn) throws Exception
	{
		return MarketplaceTest.onEdt(() ->
		{
			JTable table = table(pBook).getJTable();
			
			// The JVxTable's column names give the model index, which convertColumnIndexToView
			// turns into the view index, since columns can be moved; the rectangle is in the
			// JTable's coordinates.
			return table.getCellRect(table.getRowCount() - 1, table.convertColumnIndexToView(Arrays.asList(table(pBook).getColumnNames()).indexOf(pColumn)), false);
		});
	}
	
	/**
	 * Checks that each shown button of a wizard lies whole in the window: none is cut off by the place the
	 * frame stands in.
	 * 
	 * @param pFrame the wizard's frame
	 * @return the frame
	 * @throws Throwable if a button is cut off
	 */
	private static WizardFrame inWindow(WizardFrame pFrame) throws Throwable
	{
		run(() ->
		{
			// The frame must be on screen before its buttons are checked.
			assertTrue(((Component)pFrame.getResource()).isShowing());
			
			for (UIButton button : new UIButton[] {pFrame.getBackButton(), pFrame.getForwardButton(), pFrame.getFinishButton(), pFrame.getCancelButton()})
			{
				JComponent comp = (JComponent)button.getResource();
				
				// Buttons that are not showing are skipped, as the wizard shows only some of them
				// on each page.
				if (comp.isShowing())
				{
					// A visible rectangle equal to the full size means that no part of the button
					// is clipped.
					assertEquals(new Rectangle(comp.getSize()), comp.getVisibleRect(), button.getText());
				}
			}
		});
		
		// The frame is returned, so the check can be chained in front of a button lookup.
		return pFrame;
	}
	
	/**
	 * Gets the Swing table that shows a book.
	 * 
	 * @param pBook the book
	 * @return the table
	 */
	static JVxTable table(IDataBook pBook)
	{
		// The first control of the book that is a JVxTable; get throws if the book has none.
		return (JVxTable)Arrays.stream(pBook.getControls()).filter(JVxTable.class::isInstance).findFirst().get();
	}
	
	/**
	 * Reads what the table of a book draws in a cell: its label, or the component of the column's cell renderer.
	 * The table draws all its cells with the same components, so they are read in the UI thread, before it
	 * draws the next cell.
	 * 
	 * @param <T> the type of what is read
	 * @param pBook the book
	 * @param pRow the row
	 * @param pColumn the column
	 * @param pRead reads the component
	 * @return what is read
	 * @throws Exception if drawing fails
	 */
	static <T> T cell(IDataBook pBook, int pRow, String pColumn, Function<Component, T> pRead) throws Exception
	{
		return MarketplaceTest.onEdt(() ->
		{
			JTable table = table(pBook).getJTable();
			// The column name is turned into a view index, as in lastCell.
			int column = table.convertColumnIndexToView(Arrays.asList(table(pBook).getColumnNames()).indexOf(pColumn));
			// prepareRenderer configures the shared renderer component for this cell; it has to be
			// read in the same task, before the table paints another cell.
			Component comp = table.prepareRenderer(table.getCellRenderer(pRow, column), pRow, column);
			
			// A renderer wrapped in a JPanel is unwrapped to its first child, so pRead gets the
			// label or icon itself.
			return pRead.apply(comp instanceof JPanel ? ((JPanel)comp).getComponent(0) : comp);
		});
	}
	
	/**
	 * Gets the pixels of a check box's image.
	 * 
	 * @param pIcon the image
	 * @return the pixels
	 */
	static List<Integer> pixels(Icon pIcon)
	{
		// Reads the top-left 16 × 16 pixels as ARGB values into one array of 256 ints, row by row
		// (scan size 16); icons that are not ImageIcons over a BufferedImage make the casts throw.
		return Arrays.stream(((BufferedImage)((ImageIcon)pIcon).getImage()).getRGB(0, 0, 16, 16, null, 0, 16)).boxed().toList();
	}
	
	/**
	 * Tables draw each cell as the cell renderer of its column shows it: from the Admin menu, Data Types
	 * shows each type's icon and Admin Datasources the VisionX data source's box checked; in the new-screen
	 * wizard's column table, <code>Date</code> typed and <code>Currency</code> picked in two rows' Data type cells
	 * show at once, with the Mandatory column's boxes and the colour of the table's cell formatter, and make the new
	 * table's columns of those types; the new screen's table shows a date in its editor's format.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTableCells() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Prefix t52; its shop database t52_shop is queried below.
		ShopAfterSetup shop = new ShopAfterSetup("t52", errors);
		
		try
		{
			visionX = shop.visionX;
			
			for (Class<?> screen : List.of(DataTypesWorkScreen.class, AdminDataSourceWorkScreen.class))
			{
				// Each screen is opened with a click on its menu entry, found by the screen's
				// class name.
				run(() -> ((AbstractButton)((UIComponent<?>)visionX.getMenu().get(screen.getName())[0]).getResource()).doClick());
				// Stops waiting on the first error, too, so the check at the end shows it.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.isOpen(screen.getName()) || !errors.isEmpty()));
			}
			
			IDataBook types = (IDataBook)GatePassed.get(visionX.getOpenWorkScreens(DataTypesWorkScreen.class.getName())[0], DataTypesWorkScreen.class, "dataBook");
			// AdminDataSourceWorkScreen's book is read from the field dataBook declared in
			// UserDataSourceWorkScreen.
			IDataBook sources = (IDataBook)GatePassed.get(visionX.getOpenWorkScreens(AdminDataSourceWorkScreen.class.getName())[0], UserDataSourceWorkScreen.class, "dataBook");
			
			// the image, not its path
			assertNotNull(cell(types, 0, "IMAGE", pComp -> ((JVxIcon)pComp).getImage()));
			// Icons are compared by their pixels, as the icon objects differ even when they show
			// the same image.
			assertEquals(pixels(JVxUtil.getIcon(UIImage.getImageMapping("CHECK_YES_SMALL"))), pixels(cell(sources, 0, "VISIONX", pComp -> ((JLabel)pComp).getIcon())));
			
			WizardFrame[] frame = new WizardFrame[1];
			IDataBook[] columns = new IDataBook[1];
			
			run(() ->
			{
				frame[0] = toDataPage(visionX, "Orders", false);
				
				columns[0] = ((WorkScreenDataPageNew)frame[0].getCurrentWizardPage()).getDataBook();
				columns[0].setSelectedRow(columns[0].getRowCount() - 1);
				columns[0].setValue("LABEL", "Amount");
			});
			
			// Date is typed into the new row's type cell, with Enter; that row is row 1 in the
			// table.
			ForeignKeyScreenTest.typeInTable(columns[0], "DATATYPE_NAME", "Date", true);
			assertEquals("Date", cell(columns[0], 1, "DATATYPE_NAME", pComp -> ((JLabel)pComp).getText()));
			
			run(() ->
			{
				// Adds the Price row, which the checks below read as row 2.
				columns[0].insert(false);
				columns[0].setValue("LABEL", "Price");
			});
			
			// the first choice that starts with the text, picked with Enter
			ForeignKeyScreenTest.typeInTable(columns[0], "DATATYPE_NAME", "Curr", true);
			
			// Row 1 still shows Date after row 2 was edited, so every cell is drawn from its own
			// value.
			assertEquals("Date", cell(columns[0], 1, "DATATYPE_NAME", pComp -> ((JLabel)pComp).getText()));
			assertEquals("Currency", cell(columns[0], 2, "DATATYPE_NAME", pComp -> ((JLabel)pComp).getText()));
			// The NULLABLE cell of row 1 shows the CHECK_SMALL icon, compared by pixels.
			assertEquals(pixels(JVxUtil.getIcon(UIImage.getImageMapping("CHECK_SMALL"))), pixels(cell(columns[0], 1, "NULLABLE", pComp -> ((JLabel)pComp).getIcon())));
			// the cell formatter's colour of a new column
			assertEquals(new Color(12052479), cell(columns[0], 1, "DATATYPE_NAME", Component::getBackground));
			
			run(frame[0]::finishWizard);
			waitForWizard(visionX, errors);
			
			String url = shop.adminUrl.replace("/postgres", "/t52_shop");
			
			// order by 1 fixes the order; Date gives amount a timestamp without time zone type,
			// Currency gives price numeric.
			assertEquals("[amount timestamp without time zone, price numeric]", 
			             EditTableWizardTest.query(url, "select column_name || ' ' || data_type from information_schema.columns where table_name = 'orders' and column_name <> 'id' order by 1").toString());
			
			// A row inserted straight into the new table, for the screen's table to show.
			GatePassed.execute(url, "insert into orders (amount, price) values ('2024-03-05', 12.5)");
			
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			
			// Waits for the new screen before its book is read.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(app.getOpenWorkScreens("apps.shop.screens.OrdersWorkScreen").length > 0));
			
			IDataBook orders = ((DataSourceWorkScreen)app.getOpenWorkScreens("apps.shop.screens.OrdersWorkScreen")[0]).getDataSource().getDataBooks()[0];
			run(orders::reload);
			
			// The expected text uses the default date pattern, so it matches whatever pattern the
			// editor shows by default.
			assertEquals(new SimpleDateFormat(DateUtil.getDefaultDatePattern()).format(Timestamp.valueOf("2024-03-05 00:00:00")), cell(orders, 0, "AMOUNT", pComp -> ((JLabel)pComp).getText()));
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * With the real mouse: the existing-table page's Label cell lists the database's tables and a click
	 * on one picks it, for a screen on each of two tables; the second screen, renamed twice through its frame's
	 * Edit screen... in the designer, shows its new title in the designer and in the application out of design
	 * mode, and its source names its new class and title; back in design mode, one right click on the frame opens
	 * its customizer through the designer's overview guide; an empty or taken title is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testExistingTableRename() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Prefix r67; the shop database r67_shop gets the two tables.
		ShopAfterSetup shop = new ShopAfterSetup("r67", errors);
		
		try
		{
			visionX = shop.visionX;
			// Both tables exist, owned by r67_shop, before any screen is made, so the
			// existing-table page can list them.
			GatePassed.execute(shop.adminUrl.replace("/postgres", "/r67_shop"), "create table customers (id serial primary key)", "create table orders (id serial primary key)", 
			                   "alter table customers owner to r67_shop", "alter table orders owner to r67_shop");
			
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			Robot robot = new Robot();
			
			for (String name : new String[] {"Customers", "Orders"})
			{
				WizardFrame[] frame = new WizardFrame[1];
				// Goes to the data page of the existing-table branch.
				run(() -> frame[0] = toDataPage(visionX, name, true));
				
				// the page starts editing the table's Label cell (the guide, whose overlay would take the first click,
				// is closed): a click shows its combo box's list, a click picks a table
				IDataBook columns = ((WorkScreenDataPageNew)frame[0].getCurrentWizardPage()).getDataBook();
				JTable table = table(columns).getJTable();
				// The LABEL cell of row 0, computed on the event thread.
				Rectangle label = MarketplaceTest.onEdt(() -> table.getCellRect(0, table.convertColumnIndexToView(Arrays.asList(table(columns).getColumnNames()).indexOf("LABEL")), false));
				
				// The page starts editing the cell by itself; the guide is stopped only then,
				// before the click.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(table.isEditing()));
				run(Guide::stopCurrent);
				click(robot, table, label);
				// Polled until the editor is a combo box with its list open.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(table.getEditorComponent() instanceof JComboBox && ((JComboBox<?>)table.getEditorComponent()).isPopupVisible()));
				
				JComboBox<?> combo = (JComboBox<?>)MarketplaceTest.onEdt(table::getEditorComponent);
				
				JList<?> choices = ((ComboPopup)combo.getAccessibleContext().getAccessibleChild(0)).getList();
				// Clicks the entry whose text equals the screen name, e.g. "Orders".
				click(robot, choices, MarketplaceTest.onEdt(() ->
				{
					int index = IntStream.range(0, choices.getModel().getSize()).filter(i -> name.equals(String.valueOf(choices.getModel().getElementAt(i)))).findFirst().getAsInt();
					
					return choices.getCellBounds(index, index);
				}));
				// The row stores the table name in lower case: "orders" for Orders.
				run(() -> assertEquals(name.toLowerCase(), columns.getDataRow(0).getValue("TABLENAME")));
				
				int count = app.getWorkScreens().length;
				// Finish by mouse; opened then waits for the new screen and the designer's reload.
				GuideTest.click(robot, inWindow(frame[0]).getFinishButton());
				opened(visionX, errors, name, count);
			}
			
			// a right click on the title of the designer's screen frame opens its customizer
			Executable customize = () ->
			{
				// the designer has loaded the screen
				MarketplaceTest.waitFor(() -> Boolean.valueOf(designer.getWorkScreenInstances().getFieldValue("this") != null && Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "enableMerge"))));
				
				// The application is fetched on every call, since the calls come before and after
				// design mode is switched.
				ProjX projX = (ProjX)visionX.getCurrentApplication().getApplication();
				Point point = MarketplaceTest.onEdt(() ->
				{
					Component frame = (Component)projX.getContainer((IWorkScreen)designer.getWorkScreenInstances().getFieldValue("this")).getResource();
					
					// Middle of the frame's width, 12 pixels below its top: a frame at (100, 50)
					// and 600 wide gives (400, 62).
					return new Point(frame.getLocationOnScreen().x + frame.getWidth() / 2, frame.getLocationOnScreen().y + 12);
				});
				robot.mouseMove(point.x, point.y);
				// A right click, with button 3.
				robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
				// The designer's private customizerFrame being non-null means the customizer
				// opened.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(GatePassed.get(designer, UIDesigner.class, "customizerFrame") != null));
			};
			// The previous title, which the new source may no longer contain.
			String old = "Orders";
			
			// Two renames and then a null entry, which checks the refused titles and leaves the
			// loop.
			for (String title : new String[] {"Invoices", "Bills", null})
			{
				// the customizer's Edit screen... starts the wizard
				customize.execute();
				// The editButton of the screen configuration customizer inside the universal
				// customizer is clicked with the real mouse.
				GuideTest.click(robot, (UIButton)GatePassed.get(Arrays.stream(((UniversalComponentCustomizer)designer.getCustomizer()).getCustomizers()).filter(
				                WorkScreenConfigCustomizer.class::isInstance).findFirst().get(), WorkScreenConfigCustomizer.class, "editButton"));
				MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.getWizardManager().isWizardOpen()));
				
				WizardFrame wizard = visionX.getWizardManager().getCurrentWizardFrame();
				IDataBook screens = wizard.getWizardManager().getDataBook("workScreens");
				
				// The null pass checks the messages directly and cancels instead of renaming.
				if (title == null)
				{
					run(() ->
					{
						screens.setValue("TEXT", null);
						assertEquals("\"Title\" may not be empty!", wizard.getCurrentWizardPage().getErrorMessage());
						
						screens.setValue("TEXT", "Customers");
						assertEquals("Application screen with the name \"CustomersWorkScreen\" already exists!", wizard.getCurrentWizardPage().getErrorMessage());
					});
					GuideTest.click(robot, inWindow(wizard).getCancelButton());
					waitForWizard(visionX, errors);
					
					break;
				}
				
				// The new title is set directly; Finish is clicked with the mouse.
				run(() -> screens.setValue("TEXT", title));
				GuideTest.click(robot, inWindow(wizard).getFinishButton());
				waitForWizard(visionX, errors);
				
				// the designer's reload after the opened screen
				String className = "apps.shop.screens." + title + "WorkScreen";
				ProjX projX = (ProjX)visionX.getCurrentApplication().getApplication();
				// Exactly one open instance of the new class, and the designer's reload finished.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(projX.getOpenWorkScreens(className).length == 1 && Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "enableMerge"))));
				run(() -> assertEquals(title, ((IInternalFrame)projX.getContainer((IWorkScreen)designer.getWorkScreenInstances().getFieldValue("this"))).getTitle()));
				
				// The path follows the class name:
				// apps/shop/src.client/apps/shop/screens/InvoicesWorkScreen.java for Invoices.
				String source = new String(Files.readAllBytes(new File(System.getProperty("Configuration.basedir"), "apps/shop/src.client/" + className.replace('.', '/') + ".java").toPath()));
				// The source must declare the new class and set the new title, and must no longer
				// name the old class: OrdersWorkScreen after the first rename.
				assertTrue(source.contains("class " + title + "WorkScreen ") && source.contains("setTitle(\"" + title + "\")") && !source.contains(old + "WorkScreen"), source);
				
				// the renamed frame takes the right click too; out of design mode, the application shows its own screen
				customize.execute();
				run(() ->
				{
					// Design mode is switched off and on again in one task, with the running
					// application's title checked in between.
					visionX.getCurrentApplication().setDesignModeVisible(false);
					
					ProjX running = (ProjX)visionX.getCurrentApplication().getApplication();
					assertEquals(title, ((IInternalFrame)running.getContainer(running.getOpenWorkScreens(className)[0])).getTitle());
					
					visionX.getCurrentApplication().setDesignModeVisible(true);
				});
				// back in design mode, the designer's overview guide shows until it was done, here each time: its drawn
				// overlay takes the clicks beside its marks, the next right click on the frame goes through it
				MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.isDone(Guide.TOUR_DESIGNER_OVERVIEW) || Guide.getCurrent() != null));
				run(() ->
				{
					// The guide's settings are reset and the designer's private
					// openDesignerOverview is invoked by reflection, so the overview shows every
					// time.
					Guide.resetSettings(Guide.TOUR_DESIGNER_OVERVIEW);
					
					Method overview = UIDesigner.class.getDeclaredMethod("openDesignerOverview");
					overview.setAccessible(true);
					overview.invoke(designer);
				});
				// Waits until the overview shows with its mask area set, so the next right click
				// must go through the overlay.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null && Guide.TOUR_DESIGNER_OVERVIEW.equals(Guide.getCurrent().getTourName())
				                                              && GatePassed.get(Guide.getCurrent().getOverlay(), OverlayContent.class, "maskArea") != null));
				
				// The next rename checks that this title is gone from its source.
				old = title;
			}
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// NewWorkScreenWizardTest
