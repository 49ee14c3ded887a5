/*
 * Drives the VisionX program end to end against a live PostgreSQL shop database and a real
 * display. The wizard builds master/detail screens, and rows typed through data books, or through
 * Robot mouse and keyboard events, are checked both on screen and in the database with SQL
 * queries. Each test makes its own ShopAfterSetup with its own prefix, collects errors into the
 * shared errors list and closes the shop in a finally block. UI steps run inside
 * NewWorkScreenWizardTest.run or MarketplaceTest.onEdt, and results that come later are awaited by
 * polling with MarketplaceTest.waitFor. The private helpers build on each other: table and shows
 * rest on books, and outOfDesignMode polls with shows until the Clients screen can be used.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;

/**
 * Tests the new-screen wizard's table designer with a master and a detail table: the master table
 * <code>teams</code> gets a column and a sub table <code>players</code> made from a typed row; each table is made
 * with its own columns, and the opened screen shows the master and detail rows typed into it. Needs PostgreSQL and
 * a display like {@link NewWorkScreenWizardTest}.
 */
public class MasterDetailTableTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the application's database. */
	private String shopUrl;
	
	/**
	 * Makes a screen on a master table with a detail table and types rows into both.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMasterDetail() throws Throwable
	{
		// Without the PostgreSQL environment variables the test is skipped rather than failed. The
		// assumptions end it before any shop is made, so nothing needs closing.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		// Robot events and isShowing checks need a real screen.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The prefix "tmd" names this test's shop. The database URL is derived from it in the next
		// line: a URL ending in "/postgres" becomes one ending in "/tmd_shop".
		ShopAfterSetup shop = new ShopAfterSetup("tmd", errors);
		shopUrl = shop.adminUrl.replace("/postgres", "/tmd_shop");
		
		// Everything after the shop is made stays in try, so shop.close runs even when an
		// assertion fails.
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.run(() ->
			{
				// Opens the new-screen wizard. The frame is read in the same run block, so it is
				// the frame this call opened.
				visionX.getCurrentApplication().doNewScreen();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				// The title "Teams" gives the screen class apps.shop.screens.TeamsWorkScreen,
				// which is looked up later.
				frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", "Teams");
				
				// Steps forward page by page until the table designer page is current, whatever
				// pages come before it.
				while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
				{
					frame.nextWizardPage();
				}
				
				WorkScreenDataPageNew page = (WorkScreenDataPageNew)frame.getCurrentWizardPage();
				IDataBook columns = page.getDataBook();
				
				// the master's column in the empty row, then a row made a sub table
				columns.setSelectedRow(columns.getRowCount() - 1);
				// The selected last row becomes the master column; the label "Name" yields the
				// column name in teams.
				columns.setValue("LABEL", "Name");
				// A new row is inserted and labelled "Players". doConvertToTable then turns it
				// into the sub table players, whose expected columns are id, players and team_id.
				columns.insert(false);
				columns.setValue("LABEL", "Players");
				page.doConvertToTable();
				
				frame.finishWizard();
			});
			
			// Waits until the wizard is done and its errors have landed in the errors list.
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			// each table has its own columns
			String sql = "select column_name from information_schema.columns where table_name = '%s' order by ordinal_position";
			assertEquals("[id, name]", EditTableWizardTest.query(shopUrl, String.format(sql, "teams")).toString());
			assertEquals("[id, players, team_id]", EditTableWizardTest.query(shopUrl, String.format(sql, "players")).toString());
			
			// the wizard's open task opens the screen after the designer's reload
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			String className = "apps.shop.screens.TeamsWorkScreen";
			
			// Polls at most 100 times, 100 ms apart (about 10 seconds), until the screen is open
			// and the designer's enableMerge value is TRUE. The loop then just ends without
			// asserting; the later lookup with [0] throws if no screen opened.
			for (int i = 0; i < 100 && (app.getOpenWorkScreens(className).length == 0 
					                    || !Boolean.TRUE.equals(GatePassed.get(visionX.getWizardManager().getDesigner(), UIDesigner.class, "enableMerge"))); i++)
			{
				Thread.sleep(100);
			}
			
			// master and detail rows typed into the screen
			NewWorkScreenWizardTest.run(() ->
			{
				// The order of the screen's books is not assumed; teams is picked by name and
				// players is the other one.
				IDataBook[] books = ((DataSourceWorkScreen)app.getOpenWorkScreens(className)[0]).getDataSource().getDataBooks();
				IDataBook teams = books[0].getName().equals("teams") ? books[0] : books[1];
				IDataBook players = teams == books[0] ? books[1] : books[0];
				
				// Lions gets Anna and Ben, Tigers gets Carl, so the detail counts checked below
				// are 2 and 1.
				for (String[] team : new String[][] {{"Lions", "Anna", "Ben"}, {"Tigers", "Carl"}})
				{
					// The players rows are inserted while the new team is the selected master, so
					// they are tied to it. Teams is saved before players, so each master row is
					// stored before its detail rows.
					teams.insert(false);
					teams.setValue("NAME", team[0]);
					
					for (int i = 1; i < team.length; i++)
					{
						players.insert(false);
						players.setValue("PLAYERS", team[i]);
					}
					
					teams.saveAllRows();
					players.saveAllRows();
				}
				
				// Reloading reads the stored rows back, so the checks below see the database and
				// not the rows still held in memory.
				teams.reload();
				teams.setSelectedRow(teams.searchNext(new Equals("NAME", "Lions")));
				// Selecting Lions makes players follow the master and hold only its two rows.
				assertEquals(2, players.getRowCount());
				assertEquals("Ben", players.getDataRow(players.searchNext(new Equals("PLAYERS", "Ben"))).getValue("PLAYERS"));
				
				teams.setSelectedRow(teams.searchNext(new Equals("NAME", "Tigers")));
				assertEquals(1, players.getRowCount());
				assertEquals("Carl", players.getDataRow(0).getValue("PLAYERS"));
			});
			
			// The join on team_id shows that every stored player points at its own team. Sorting
			// by the joined text gives a fixed order.
			assertEquals("[Lions Anna, Lions Ben, Tigers Carl]", 
					     EditTableWizardTest.query(shopUrl, "select t.name || ' ' || p.players from teams t join players p on p.team_id = t.id order by 1").toString());
			
			// Comparing with an empty list makes a failure print the collected errors.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * A master/detail screen in a frame cut to its desktop shows its master rows: in the program's default
	 * window, in an application with no screens, a new-screen wizard is cancelled and the next one makes a
	 * screen on the existing table <code>client</code> (2 rows) with
	 * <code>orders</code> (4 rows) as its detail; the designer's screen shows its master rows; out of design mode, the
	 * screen shows both clients and the first one's orders, also in its frame dragged smaller by its corner with the
	 * real mouse, and a click with the real mouse on the second client selects it and the orders follow; a
	 * key typed after that click edits the clicked name, and so does F2 after another click on it, and each typed name
	 * is stored; while the name is being edited after F2, a click on the first client stores the edit and
	 * selects the first client, and its orders follow; an order's amount, a number column with no editor of
	 * its own, is edited after F2 by the form's number editor, in the column's format, and stored; a
	 * divider dragged in the designer keeps its position when the screen opens again. With the real mouse:
	 * "Apply external changes", clicked out of design mode before the wizards, starts the
	 * application again with its tool bars once; the wizard's Finish gives no error and shows the "Next steps" guide at
	 * the VisionX button; the Design toggle starts design mode with the screen in the designer; clicked in design mode,
	 * "Apply external changes" keeps the application, and the next screen's Finish gives no error and shows it in the
	 * designer.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testExistingTablesInFrame() throws Throwable
	{
		// Same skip rules as the first test: a database from the environment and a real display.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The prefix "m70" keeps this test's shop apart from the "tmd" one.
		ShopAfterSetup shop = new ShopAfterSetup("m70", errors);
		
		// the errors of the wizard's close listeners, which the wizard frame logs
		Logger log = Logger.getLogger(WizardFrame.class.getName());
		// The filter always lets the record through: it is true for records without a Throwable,
		// and ArrayList.add returns true. So every thrown error is both logged and collected.
		log.setFilter(pRecord -> pRecord.getThrown() == null || errors.add(pRecord.getThrown()));
		
		try
		{
			VisionX visionX = shop.visionX;
			EmbeddedApplication application = visionX.getCurrentApplication();
			Robot robot = new Robot();
			// Jones (id 1) gets Tea, Salt and Jam; Smith (id 2) gets Rice. That is why the waits
			// expect 2 clients, 3 orders for the first client and 1 for the second. Both tables
			// are given to the m70_shop owner.
			GatePassed.execute(shop.adminUrl.replace("/postgres", "/m70_shop"), "create table client (id serial primary key, name varchar(50))", 
			                   "create table orders (id serial primary key, client_id integer not null references client (id), title varchar(50), amount numeric(10, 2))", 
			                   "alter table client owner to m70_shop", "alter table orders owner to m70_shop", "insert into client (name) values ('Jones'), ('Smith')", 
			                   "insert into orders (client_id, title, amount) values (1, 'Tea', 12.5), (2, 'Rice', 3), (1, 'Salt', 1), (1, 'Jam', 4)");
			
			// out of design mode, "Apply external changes" starts the application again, with its tool bars once
			IApplication before = application.getApplication();
			applyExternalChanges(robot, application);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(application.getApplication() != before && ((ProjX)application.getApplication()).isConnected()));
			// Exactly 2 tool bars after the restart, not a second set added on top.
			assertEquals(2, MarketplaceTest.onEdt(() -> Integer.valueOf(visionX.getLauncher().getToolBarCount())).intValue());
			
			// The number of screens before the wizards, which opened() is given to find the new
			// screen.
			int count = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens().length;
			// A one-element array lets the lambda hand the wizard frame out to the Robot click.
			WizardFrame[] wizard = new WizardFrame[1];
			
			NewWorkScreenWizardTest.run(() ->
			{
				// a wizard cancelled on its new-table page leaves nothing that the next one reads
				NewWorkScreenWizardTest.toDataPage(visionX, "Clients", false).cancelWizard();
				
				WizardFrame frame = wizard[0] = NewWorkScreenWizardTest.toDataPage(visionX, "Clients", true);
				WorkScreenDataPageNew page = (WorkScreenDataPageNew)frame.getCurrentWizardPage();
				
				// Row 0 of the designer's book is pointed at the existing table client in schema
				// public.
				page.getDataBook().setSelectedRow(0);
				page.getDataBook().setValues(new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"}, new String[] {"Clients", "client", "public"});
				
				// the table that refers to the picked one, ticked as its detail
				IDataBook details = (IDataBook)GatePassed.get(page, WorkScreenDataPageNew.class, "existingTableDataBook");
				details.setSelectedRow(details.searchNext(new Equals("TABLENAME", "orders")));
				details.setValue("JOIN", "Y");
			});
			
			// Finish clicked: no error, and the "Next steps" guide shows the VisionX button of the application's menu
			click(robot, wizard[0].getFinishButton());
			// Waits for the Clients screen, the one after the count screens that existed before,
			// while collecting errors.
			IWorkScreen designed = NewWorkScreenWizardTest.opened(visionX, errors, "Clients", count);
			// In the designer the new screen must show both clients.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(shows(designed, 0, 2)));
			Component button = MarketplaceTest.onEdt(() -> (Component)((ProjX)application.getApplication()).getMenu().get("$VisionX/VISIONX")[0].getResource());
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null && Guide.TOUR_AFTER_FIRST_SCREEN.equals(Guide.getCurrent().getTourName()) && button.isShowing()));
			
			// Leaves design mode and returns the application's Clients screen once it shows 2
			// clients and 3 orders.
			IWorkScreen screen = outOfDesignMode(visionX);
			JTable clients = table(screen, 0);
			// The internal frame holding the table; its size is checked and dragged below.
			Component frame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, clients);
			
			// the frame stands lower than it wants, at its desktop's height
			assertTrue(MarketplaceTest.onEdt(() -> Boolean.valueOf(frame.getHeight() < frame.getPreferredSize().height && frame.getHeight() == frame.getParent().getHeight())).booleanValue());
			
			// Stops the guide so its overlay does not take the drag.
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			
			// dragged smaller by its corner (516x708 to 396x468), the frame still shows both clients and the first one's orders
			dragCorner(robot, frame, -120, -240);
			// The frame must end exactly 240 px lower than its desktop while both tables still
			// show all their rows.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(frame.getHeight() == frame.getParent().getHeight() - 240 && shows(screen, 0, 2) && shows(screen, 1, 3)));
			
			// A click on row 1 selects Smith, so orders must follow with the single row Rice.
			NewWorkScreenWizardTest.click(robot, clients, MarketplaceTest.onEdt(() -> clients.getCellRect(1, 0, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 1 && shows(screen, 1, 1) && "Rice".equals(books(screen)[1].getDataRow(0).getValue("TITLE"))));
			
			// a key typed after the click on the second client's name edits that cell; Enter moves to the first client,
			// which stores the typed name
			String url = shop.adminUrl.replace("/postgres", "/m70_shop");
			
			// The typed S is added to the name, so "Smith" becomes "Smiths". Enter on the last row
			// wraps the selection to row 0, which ends the edit.
			press(robot, KeyEvent.VK_S, KeyEvent.VK_ENTER);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 0 && !clients.isEditing()));
			assertEquals("[Jones, Smiths]", EditTableWizardTest.query(url, "select name from client order by id").toString());
			
			// the same with F2 after a click on the second client's name: End and keys typed into the name, Enter ends
			// the edit, a click on the first client stores the name; the click comes after the double-click interval, as
			// a second click on the same cell starts an edit that F2 would end
			robot.delay(1000);
			// End, O and N add "on", so "Smiths" becomes "Smithson" once the click on row 0 stores
			// it.
			NewWorkScreenWizardTest.click(robot, clients, MarketplaceTest.onEdt(() -> clients.getCellRect(1, 0, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 1 && "Rice".equals(books(screen)[1].getDataRow(0).getValue("TITLE"))));
			press(robot, KeyEvent.VK_F2);
			NewWorkScreenWizardTest.editing(clients);
			press(robot, KeyEvent.VK_END, KeyEvent.VK_O, KeyEvent.VK_N, KeyEvent.VK_ENTER);
			NewWorkScreenWizardTest.click(robot, clients, MarketplaceTest.onEdt(() -> clients.getCellRect(0, 0, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 0 && !clients.isEditing()));
			assertEquals("[Jones, Smithson]", EditTableWizardTest.query(url, "select name from client order by id").toString());
			
			// while the second client's name is being edited after F2 (no Enter), a click on the first client's name,
			// the mouse held as a user holds it while the program works, stores the edit, selects the first client and
			// its orders follow
			NewWorkScreenWizardTest.click(robot, clients, MarketplaceTest.onEdt(() -> clients.getCellRect(1, 0, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 1 && "Rice".equals(books(screen)[1].getDataRow(0).getValue("TITLE"))));
			press(robot, KeyEvent.VK_F2);
			NewWorkScreenWizardTest.editing(clients);
			// Three backspaces after End turn "Smithson" into "Smith".
			press(robot, KeyEvent.VK_END, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE);
			GuideTest.moveTo(robot, clients, () -> new Point((int)clients.getCellRect(0, 0, false).getCenterX(), (int)clients.getCellRect(0, 0, false).getCenterY()));
			// Press and release are split by waitForIdle, so the button stays down while the
			// program handles the press.
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Jones is selected in both the JTable and the book, orders shows his 3 rows, and the
			// first of them is Tea.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(clients.getSelectedRow() == 0 && books(screen)[0].getSelectedRow() == 0 && shows(screen, 1, 3) && "Tea".equals(books(screen)[1].getDataRow(0).getValue("TITLE"))));
			assertEquals("[Jones, Smith]", EditTableWizardTest.query(url, "select name from client order by id").toString());
			
			// the amount of the order Tea (12.50), a number column with no editor of its own, is edited by the number
			// editor the form uses: after a click and F2 it shows 12.5 in the column's format, End, Backspace
			// and 6 make 12.6, and a click on the order Salt stores it
			JTable orders = table(screen, 1);
			// The column index comes from the JVxTable's column names, so the column order is not
			// assumed. indexOf gives -1 when AMOUNT is missing.
			int amount = Arrays.asList(((JVxTable)SwingUtilities.getAncestorOfClass(JVxTable.class, orders)).getColumnNames()).indexOf("AMOUNT");
			NewWorkScreenWizardTest.click(robot, orders, MarketplaceTest.onEdt(() -> orders.getCellRect(0, amount, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(orders.getSelectedRow() == 0 && !orders.isEditing()));
			press(robot, KeyEvent.VK_F2);
			NewWorkScreenWizardTest.editing(orders);
			press(robot, KeyEvent.VK_END, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_6, KeyEvent.VK_ENTER);
			// A click on row 1, the order Salt, stores the edited amount.
			NewWorkScreenWizardTest.click(robot, orders, MarketplaceTest.onEdt(() -> orders.getCellRect(1, amount, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(orders.getSelectedRow() == 1 && !orders.isEditing()));
			// The column is numeric(10, 2), so the stored 12.6 is read back as 12.60.
			assertEquals("[12.60]", EditTableWizardTest.query(url, "select amount from orders where title = 'Tea'").toString());
			
			// Drags the corner back by the same distance, so the frame regains its desktop's full
			// height.
			dragCorner(robot, frame, 120, 240);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(frame.getHeight() == frame.getParent().getHeight()));
			
			// the Design toggle clicked, the divider dragged with the mouse in the designer's screen
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			// Either a finished designer tour or a showing guide counts, so the wait ends
			// whichever happens first; the guide is then stopped.
			click(robot, application.designButton);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(inDesigner(visionX, "Clients")
			                                              && (Guide.isDone(Guide.TOUR_DESIGNER_OVERVIEW) || Guide.getCurrent() != null)));
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			
			// The screen instance the designer holds, read from the "this" field of its screen
			// book.
			IWorkScreen again = (IWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
			MarketplaceTest.waitFor(() -> Boolean.valueOf(shows(again, 0, 2)));
			
			JSplitPane split = (JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, table(again, 0));
			Component divider = ((BasicSplitPaneUI)split.getUI()).getDivider();
			// The target is 60 px below the current divider location, matching the drag steps
			// below.
			int position = MarketplaceTest.onEdt(split::getDividerLocation).intValue() + 60;
			Point at = GuideTest.moveTo(robot, divider, () -> new Point(divider.getWidth() / 2, divider.getHeight() / 2));
			
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Six moves of 10 px, each waited for, make the drag a gradual one that ends 60 px
			// lower.
			for (int y = 10; y <= 60; y += 10)
			{
				robot.mouseMove(at.x, at.y + y);
				robot.waitForIdle();
			}
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			
			// The screen's source lies under the Configuration.basedir system property. The wait
			// needs the new location both on screen and written into this file as
			// setDividerPosition(position).
			File source = new File(System.getProperty("Configuration.basedir"), "apps/shop/src.client/apps/shop/screens/ClientsWorkScreen.java");
			MarketplaceTest.waitFor(() -> Boolean.valueOf(split.getDividerLocation() == position && new String(Files.readAllBytes(source.toPath())).contains("setDividerPosition(" + position + ")")));
			
			// in design mode, "Apply external changes" keeps the application; the next screen's Finish clicked gives no
			// error and the designer shows the screen
			IApplication kept = application.getApplication();
			applyExternalChanges(robot, application);
			assertTrue(kept == application.getApplication());
			MarketplaceTest.waitFor(() -> Boolean.valueOf(inDesigner(visionX, "Clients")));
			// The second wizard builds the Orders screen on the table orders alone, with no detail
			// table.
			NewWorkScreenWizardTest.run(() -> ((WorkScreenDataPageNew)(wizard[0] = NewWorkScreenWizardTest.toDataPage(visionX, "Orders", true)).getCurrentWizardPage()).getDataBook().setValues(
			                                      new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"}, new String[] {"Orders", "orders", "public"}));
			click(robot, wizard[0].getFinishButton());
			// The Clients screen already counts, so the Orders screen is expected at count + 1.
			NewWorkScreenWizardTest.opened(visionX, errors, "Orders", count + 1);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(inDesigner(visionX, "Orders")));
			
			// Leaving design mode reopens Clients; its divider must still be at the dragged
			// position.
			JTable opened = table(outOfDesignMode(visionX), 0);
			assertEquals(position, MarketplaceTest.onEdt(((JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, opened))::getDividerLocation).intValue());
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Removing the filter stops the shared logger from adding to this test's list after it
			// ends.
			log.setFilter(null);
			shop.close();
		}
	}
	
	/**
	 * Clicks "Apply external changes" with the mouse in the menu of the VisionX button of the application's menu.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pApplication the application
	 * @throws Throwable if the click fails
	 */
	private static void applyExternalChanges(Robot pRobot, EmbeddedApplication pApplication) throws Throwable
	{
		// The menu item is looked up before the menu opens; it shows only after the VisionX button
		// is clicked.
		Component item = (Component)((IComponent)GatePassed.get(pApplication, EmbeddedApplication.class, "applyChangesItem")).getResource();
		
		// Clicks the first component under "$VisionX/VISIONX" in the application's menu.
		click(pRobot, MarketplaceTest.onEdt(() -> ((ProjX)pApplication.getApplication()).getMenu().get("$VisionX/VISIONX")[0]));
		MarketplaceTest.waitFor(() -> Boolean.valueOf(item.isShowing()));
		NewWorkScreenWizardTest.click(pRobot, item, null);
		// Waits until the popup has closed, so the next clicks do not land on it.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(!item.isShowing()));
	}
	
	/**
	 * Clicks with the mouse in the middle of a component once it shows and is enabled; a guide, whose overlay takes
	 * clicks beside its marks, is closed before, as the user closes it.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @throws Throwable if the click fails
	 */
	private static void click(Robot pRobot, IComponent pComponent) throws Throwable
	{
		NewWorkScreenWizardTest.run(Guide::stopCurrent);
		// The component must be both showing and enabled, or the real click would be lost.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(((Component)pComponent.getResource()).isShowing() && ((Component)pComponent.getResource()).isEnabled()));
		GuideTest.click(pRobot, pComponent);
	}
	
	/**
	 * Tells whether the program is in design mode and its designer, done with loading the screens, shows a screen.
	 * 
	 * @param pVisionX the program
	 * @param pTitle the screen's title
	 * @return whether the designer shows it
	 * @throws Exception if the designer's screen book can't be read
	 */
	private static boolean inDesigner(VisionX pVisionX, String pTitle) throws Exception
	{
		UIDesigner designer = pVisionX.getWizardManager().getDesigner();
		
		// The tests are evaluated in order, so getWorkScreenInstances is null-checked before
		// getFieldValue is called. The title "Clients" gives the expected class
		// apps.shop.screens.ClientsWorkScreen.
		return pVisionX.getCurrentApplication().isDesignModeVisible() && Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "enableMerge")) && designer.getWorkScreenInstances() != null
		       && ("apps.shop.screens." + pTitle + "WorkScreen").equals(((ProjX)pVisionX.getCurrentApplication().getApplication()).getClassName((IWorkScreen)designer.getWorkScreenInstances().getFieldValue("this")));
	}
	
	/**
	 * Leaves design mode and waits until the application's own Clients screen shows both clients and the orders of
	 * the first one.
	 * 
	 * @param pVisionX the program
	 * @return the screen
	 * @throws Throwable if it doesn't show them
	 */
	private static IWorkScreen outOfDesignMode(VisionX pVisionX) throws Throwable
	{
		String className = "apps.shop.screens.ClientsWorkScreen";
		
		// Design mode is switched off inside NewWorkScreenWizardTest.run; the screen is then
		// awaited by polling.
		NewWorkScreenWizardTest.run(() -> pVisionX.getCurrentApplication().setDesignModeVisible(false));
		
		IWorkScreen[] screen = new IWorkScreen[1];
		MarketplaceTest.waitFor(() ->
		{
			IWorkScreen[] screens = ((ProjX)pVisionX.getCurrentApplication().getApplication()).getOpenWorkScreens(className);
			// Only a single open instance counts. Any other number resets the slot to null, so a
			// stale screen never passes the check.
			screen[0] = screens.length == 1 ? screens[0] : null;
			
			// The check needs both clients and the 3 orders of Jones, the first client.
			return Boolean.valueOf(screen[0] != null && shows(screen[0], 0, 2) && shows(screen[0], 1, 3));
		});
		
		return screen[0];
	}
	
	/**
	 * Drags the lower right corner of a frame with the mouse.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pFrame the frame
	 * @param pX the horizontal distance
	 * @param pY the vertical distance
	 * @throws Exception if the drag fails
	 */
	private static void dragCorner(Robot pRobot, Component pFrame, int pX, int pY) throws Exception
	{
		// The mouse is placed 3 px inside the lower right corner, on the frame's resize border.
		Point corner = GuideTest.moveTo(pRobot, pFrame, () -> new Point(pFrame.getWidth() - 3, pFrame.getHeight() - 3));
		
		pRobot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The drag takes 12 steps; step i moves pX * i / 12. For pX -120 and pY -240 each step
		// adds -10 and -20 px, and step 12 reaches the full distance.
		for (int i = 1; i <= 12; i++)
		{
			pRobot.mouseMove(corner.x + pX * i / 12, corner.y + pY * i / 12);
			pRobot.waitForIdle();
		}
		pRobot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}
	
	/**
	 * Presses and releases keys with the real keyboard.
	 * 
	 * @param pRobot the robot that presses the keys
	 * @param pKeys the key codes
	 */
	static void press(Robot pRobot, int... pKeys)
	{
		// Each key is released before the next is pressed, so no key acts as a held modifier. The
		// robot waits for idle once, after all keys.
		for (int key : pKeys)
		{
			pRobot.keyPress(key);
			pRobot.keyRelease(key);
		}
		pRobot.waitForIdle();
	}
	
	/**
	 * Gets the data books of a screen.
	 * 
	 * @param pScreen the screen
	 * @return its books
	 */
	private static IDataBook[] books(IWorkScreen pScreen)
	{
		// The cast requires a DataSourceWorkScreen. Indexes follow getDataBooks order; the second
		// test reads index 0 as clients and index 1 as orders.
		return ((DataSourceWorkScreen)pScreen).getDataSource().getDataBooks();
	}
	
	/**
	 * Gets the Swing table of a book of a screen.
	 * 
	 * @param pScreen the screen
	 * @param pBook the index of the book
	 * @return the table
	 */
	private static JTable table(IWorkScreen pScreen, int pBook)
	{
		// Takes the first JVxTable among the book's controls. findFirst().get() throws if the book
		// has none.
		return ((JVxTable)Arrays.stream(books(pScreen)[pBook].getControls()).filter(JVxTable.class::isInstance).findFirst().get()).getJTable();
	}
	
	/**
	 * Tells whether a table of a screen shows all its rows, and as many as given.
	 * 
	 * @param pScreen the screen
	 * @param pBook the index of the table's book
	 * @param pRows the number of rows
	 * @return whether it shows them
	 */
	private static boolean shows(IWorkScreen pScreen, int pBook, int pRows)
	{
		JTable table = table(pScreen, pBook);
		// Cell rectangle of the last expected row in column 0.
		Rectangle last = table.getCellRect(pRows - 1, 0, false);
		
		// Row 0 and the bottom pixel of the last row must both lie in the visible part, so no row
		// is scrolled away. With 2 rows 16 px high, the points checked are y 0 and y 31.
		return table.isShowing() && table.getRowCount() == pRows && table.getVisibleRect().contains(last.x, 0) && table.getVisibleRect().contains(last.x, last.y + last.height - 1);
	}
	
}	// MasterDetailTableTest
