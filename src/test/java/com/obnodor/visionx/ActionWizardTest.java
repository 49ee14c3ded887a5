/*
 * Runs the whole program against a PostgreSQL-backed shop application prepared by ShopAfterSetup
 * and drives two wizards in it. The action wizard is driven through designer calls, and the
 * storage wizard through a Robot with real mouse clicks and keystrokes. Steps go through
 * NewWorkScreenWizardTest.run, and the end of each wizard is awaited with
 * NewWorkScreenWizardTest.waitForWizard; both receive the shared errors list, which must be empty
 * at the end. Results are checked in the generated client and server sources under the
 * configuration directory, and in the rows the reopened screen shows. editorRow, waitForError and
 * choose reach into the wizard pages' data rows and messages.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.server.object.DBWorkScreenAccess;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.wizard.WizardFrame;

import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.AbstractCustomizer;
import com.obnodor.visionx.designer.customizer.ActionCustomizer;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;
import com.obnodor.visionx.wizards.storage.EditStoragePage;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.util.SilentAbortException;

/**
 * Tests the action wizard and the storage wizard in the running program behind the licence
 * gate: on a screen from the new-screen wizard, a button dropped from the designer's palette gets an action that
 * opens a second screen and one that calls a server action, which goes into the application's life-cycle object;
 * the screen's source holds the handler and compiles, the reopened screen's button opens the other screen; an
 * action without its screen is refused. The storage wizard, opened with the mouse from the designer's data tab, shows
 * its details fields whole beside its table and restricts the screen's storage, with the mouse and keys:
 * after a new storage is named (a check without a server call) and restored, a clause on an unknown column is
 * refused with its message and Finish with it, five times over, and a correct one is taken; a new storage
 * with the existing storage's name is refused, also after its DBAccess is picked, and Finish with it, and then taken
 * with a new name; the screen shows the restricted rows; the menu keeps every screen and a new screen from
 * the new-screen wizard opens. Needs PostgreSQL and a display; skipped without.
 */
public class ActionWizardTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program. */
	private VisionX visionX;
	
	/**
	 * Two screens from the new-screen wizard; the first one's button gets two actions and its storage a restriction.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testActions() throws Throwable
	{
		// PGHOST, PGUSER and PGPASSWORD are the standard PostgreSQL client variables; without them
		// the test is skipped, not failed.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The "act" prefix reappears in the database name act_shop used for the direct inserts
		// further down.
		ShopAfterSetup shop = new ShopAfterSetup("act", errors);
		// Kept for direct SQL against the application's database, outside the program.
		String adminUrl = shop.adminUrl;
		
		// finally closes the shop however the test ends.
		try
		{
			visionX = shop.visionX;
			
			// Customers becomes apps.shop.screens.CustomersWorkScreen, the target below, and
			// Customer list, created after it, receives the button.
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customer list", true);
			
			WizardManager manager = visionX.getWizardManager();
			UIDesigner designer = manager.getDesigner();
			String target = "apps.shop.screens.CustomersWorkScreen";
			// The generated client and server sources lie under apps/shop in the configuration
			// directory the program runs with.
			File base = new File(System.getProperty("Configuration.basedir"), "apps/shop");
			
			// a button from the designer's palette is dropped on the "Customer list" screen (the designer's current one); its action customizer starts
			// the action wizard: "Open screen" of the other screen, then the "Server time" server action
			NewWorkScreenWizardTest.run(() ->
			{
				// The second element of the palette's element group is the one created and dropped
				// as the button.
				XmlNode element = designer.getDesignerConfig().getNodes("/designer/elementgroup/element").get(1);
				UIComponent<?> button = designer.createComponent(element);
				((IContainer)designer.getWorkScreenInstances().getFieldValue("this")).add(button, UIBorderLayout.NORTH);
				// Ending the drag completes the drop, just as releasing the mouse would.
				designer.endDraggingComponent(button);
			});
			
			// Four rounds in this order: a valid "Open screen" with the target as a quoted string,
			// then "Server time", then two "Open screen" attempts, one without a screen and one
			// with the class name unquoted. The two valid rounds come first, so the generated
			// handler holds exactly their two calls.
			for (String[] action : new String[][] {{"Open screen", "\"" + target + "\""}, {"Server time", null}, {"Open screen", null}, {"Open screen", target}})
			{
				NewWorkScreenWizardTest.run(() ->
				{
					// buttonMain is the dropped button's field on the screen, and selecting it
					// each round makes the customizer edit the same button.
					designer.doSelectComponent((IComponent)designer.getWorkScreenInstances().getFieldValue("buttonMain"));
					designer.openCustomizer();
					
					// The universal customizer bundles several customizers, and only the action
					// customizer's doEditAction opens the action wizard.
					for (AbstractCustomizer customizer : ((UniversalComponentCustomizer)designer.getCustomizer()).getCustomizers())
					{
						if (customizer instanceof ActionCustomizer)
						{
							((ActionCustomizer)customizer).doEditAction();
						}
					}
					
					// This is the frame that doEditAction opened, and choose fills its last, still
					// empty action.
					WizardFrame frame = manager.getCurrentWizardFrame();
					choose((EditActionsPage)frame.getCurrentWizardPage(), action[0], action[1]);
					
					// Matches the two invalid rounds: no parameter, or a parameter that is not a
					// quoted string.
					if (action[0].equals("Open screen") && (action[1] == null || !action[1].startsWith("\"")))
					{
						// the screen to open is mandatory; one typed without quotes can not be evaluated, and the action is refused, not left out
						assertThrows(SilentAbortException.class, frame::finishWizard);
						// Without a parameter the page names the empty field, and an unquoted
						// class name gives the general message.
						assertEquals(action[1] == null ? "\"Screen\" may not be empty!" : "The Action is incomplete or faulty and can not be used!",
						             frame.getCurrentWizardPage().getErrorMessage());
						// Cancelling discards the refused action, so the next round starts from
						// what was saved.
						frame.cancelWizard();
					}
					else
					{
						// A valid round ends with Finish, which writes the source.
						frame.finishWizard();
					}
				});
				
				// Waiting after each round makes sure the next customizer opens only once this
				// wizard has ended.
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			}
			
			String source = new String(Files.readAllBytes(new File(base, "src.client/apps/shop/screens/CustomerlistWorkScreen.java").toPath()));
			// The two calls must follow each other directly, separated by a newline and two tabs,
			// which shows the refused rounds left nothing in the handler.
			assertTrue(source.contains("getApplication().openWorkScreen(\"" + target + "\");\n\t\tgetConnection().callAction(\"getServerTime\");"), source);
			
			// the server action is in the application's life-cycle object
			String server = new String(Files.readAllBytes(new File(base, "src.server/apps/shop/Session.java").toPath()));
			// Server time is written to Session.java under src.server as a method returning a new
			// Date.
			assertTrue(server.contains("public Date getServerTime() throws Exception {\n\t\treturn new Date();"), server);
			
			// the storage wizard restricts the screen's storage to Anna's row
			GatePassed.execute(adminUrl.replace("/postgres", "/act_shop"), "insert into customers (name) values ('Anna')", "insert into customers (name) values ('Ben')");
			
			// the designer's data tab opens the storage wizard (the designer's guide, which lies over it, ends)
			Robot robot = new Robot();
			
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			// The component behind UIDesigner's private field deleteButton, read through
			// GatePassed.get, is clicked with the robot.
			NewWorkScreenWizardTest.click(robot, (Component)((IComponent)GatePassed.get(designer, UIDesigner.class, "deleteButton")).getResource(), null);
			// Polls until the wizard is open on its storage page, which the page lookups below
			// rely on.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(manager.getCurrentWizardFrame() != null && manager.getCurrentWizardFrame().getCurrentWizardPage() instanceof EditStoragePage));
			
			WizardFrame frame = manager.getCurrentWizardFrame();
			WizardPage page = frame.getCurrentWizardPage();
			// The WHERECLAUSE editor's row is the storage data book the page edits, so its values
			// and its insert state can be watched.
			IDataBook storages = (IDataBook)editorRow((IContainer)page, "WHERECLAUSE");
			
			// beside the storages table, the details form shows its fields whole
			for (String name : new String[] {"storageNameEditor", "dbAccessEditor", "writebackTableEditor"})
			{
				JComponent field = (JComponent)((UIEditor)GatePassed.get(page, EditStoragePage.class, name)).getResource();
				// A field whose visible rectangle is as wide as the field itself is not cut off
				// beside the table.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(field.isShowing() && field.getVisibleRect().width == field.getWidth()));
			}
			
			// Private members of the page, table and frame are read through GatePassed.get to
			// reach their components.
			NavigationTable table = (NavigationTable)GatePassed.get(page, EditStoragePage.class, "storagesTable");
			UILabel message = (UILabel)GatePassed.get(frame, WizardFrame.class, "descriptionLabel");
			// The existing storage's name, used to tell that a restore returned to it.
			String customers = (String)storages.getValue("STORAGENAME");
			
			// Five identical rounds, each ending with a valid clause and an enabled Finish, which
			// is the state the next round starts from.
			for (int i = 0; i < 5; i++)
			{
				// a new storage gets a name, which is checked at once (no server call), and is restored: the checks go on
				GuideTest.click(robot, (IComponent)GatePassed.get(table, NavigationTable.class, "butInsert"));
				// The insert follows the robot's click asynchronously, so typing waits until the
				// book is in insert mode.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(storages.isInserting()));
				DataTypesTest.type(robot, (UIEditor)GatePassed.get(page, EditStoragePage.class, "storageNameEditor"), "extra");
				// The next complaint is about the missing DBAccess, which shows the name itself
				// passed its check.
				waitForError(page, "DBAccess is not defined!", "run " + i + ", name typed");
				GuideTest.click(robot, (IComponent)GatePassed.get(table, NavigationTable.class, "butRestore"));
				// After the restore, the book leaves insert mode and shows the existing storage
				// again.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(!storages.isInserting() && customers.equals(storages.getValue("STORAGENAME"))));
				// No error remains once the inserted row is gone.
				waitForError(page, null, "run " + i + ", restored");
				
				// the page checks the clause on the server in its own thread: an unknown column is refused with its message,
				// and Finish with it (the wizard stays open)
				DataTypesTest.type(robot, (UIEditor)GatePassed.get(page, EditStoragePage.class, "whereClauseEditor"), "NAMEX = 'Ben'");
				waitForError(page, "<where columns> is not correct!", "run " + i + ", NAMEX = 'Ben'");
				// Finish is disabled, and the frame's description repeats the page's message.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(!frame.getFinishButton().isEnabled() && message.getText().startsWith("<where columns> is not correct!")));
				GuideTest.click(robot, frame.getFinishButton());
				// Gives a Finish that was wrongly accepted time to close the wizard before the
				// check.
				Thread.sleep(500);
				assertTrue(manager.getCurrentWizardFrame() == frame && ((Component)frame.getResource()).isShowing());
				
				// a correct clause is taken
				DataTypesTest.type(robot, (UIEditor)GatePassed.get(page, EditStoragePage.class, "whereClauseEditor"), "NAME = 'Anna'");
				// The valid clause clears the error once its check has run.
				waitForError(page, null, "run " + i + ", NAME = 'Anna'");
				MarketplaceTest.waitFor(() -> Boolean.valueOf(frame.getFinishButton().isEnabled()));
			}
			
			// a new storage with the existing storage's name is refused, also after its DBAccess is picked in the box with
			// the mouse, and Finish with it: the existing storage stays as it is in the source
			File lcoFile = new File(base, "src.server/apps/shop/screens/Customerlist.java");
			String before = new String(Files.readAllBytes(lcoFile.toPath()));
			UIEditor nameEditor = (UIEditor)GatePassed.get(page, EditStoragePage.class, "storageNameEditor");
			UIEditor dbAccessEditor = (UIEditor)GatePassed.get(page, EditStoragePage.class, "dbAccessEditor");
			
			GuideTest.click(robot, (IComponent)GatePassed.get(table, NavigationTable.class, "butInsert"));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(storages.isInserting()));
			// The existing storage's name is typed into the new row.
			DataTypesTest.type(robot, nameEditor, customers);
			waitForError(page, "The storage name already exists!", "existing name typed");
			
			// Clicking the editor opens its combo box popup.
			GuideTest.click(robot, dbAccessEditor);
			// The JComboBox is the cell editor component inside the JVxEditor.
			JComboBox<?> box = (JComboBox<?>)((JVxEditor)dbAccessEditor.getResource()).getCellEditorHandler().getCellEditorComponent();
			MarketplaceTest.waitFor(() -> Boolean.valueOf(box.isPopupVisible()));
			// With the basic combo box UI, accessible child 0 is the popup, whose list holds the
			// choices.
			JList<?> list = ((ComboPopup)box.getUI().getAccessibleChild(box, 0)).getList();
			// The click point is computed inside the lambda, from the list as it is laid out at
			// the moment of the click.
			GuideTest.click(robot, list, () ->
			{
				int index = 0;
				
				// Walks the model until it reaches the getDBAccess() entry, which must be present.
				while (!"getDBAccess()".equals(String.valueOf(list.getModel().getElementAt(index))))
				{
					index++;
				}
				
				Rectangle cell = list.getCellBounds(index, index);
				
				// The middle of that entry's cell.
				return new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
			});
			// the check of the pick has ended
			MarketplaceTest.waitFor(() ->
			{
				// The page is locked while the picked value and checkThread are read; checkThread
				// null means no check is running.
				synchronized (page)
				{
					return Boolean.valueOf("getDBAccess()".equals(storages.getValue("DBACCESS")) && GatePassed.get(page, EditStoragePage.class, "checkThread") == null);
				}
			});
			// The name error is still shown after the pick, so choosing a DBAccess does not clear
			// the duplicate-name check.
			waitForError(page, "The storage name already exists!", "DBAccess picked");
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!frame.getFinishButton().isEnabled() && message.getText().startsWith("The storage name already exists!")));
			GuideTest.click(robot, frame.getFinishButton());
			Thread.sleep(500);
			// The wizard stays open after Finish.
			assertTrue(manager.getCurrentWizardFrame() == frame && ((Component)frame.getResource()).isShowing());
			// A byte-identical server source shows the refused storage changed nothing.
			assertEquals(before, new String(Files.readAllBytes(lcoFile.toPath())));
			
			// a new name is taken
			DataTypesTest.type(robot, nameEditor, "extra");
			waitForError(page, null, "new name typed");
			MarketplaceTest.waitFor(() -> Boolean.valueOf(frame.getFinishButton().isEnabled()));
			
			// Finish writes the correct clause and the new storage
			GuideTest.click(robot, frame.getFinishButton());
			// Finish writes both the clause and the new storage, and the wizard then closes.
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			String lco = new String(Files.readAllBytes(lcoFile.toPath()));
			// The writeback table and the restriction are both set on the existing dsCustomers
			// storage.
			assertTrue(lco.contains("dsCustomers.setWritebackTable(\"CUSTOMERS\");") && lco.contains("dsCustomers.setWhereClause(\"NAME = 'Anna'\");"), lco);
			// The first and last occurrence are the same, so getCustomers exists once and the
			// existing storage was not duplicated.
			assertEquals(lco.indexOf("public DBStorage getCustomers()"), lco.lastIndexOf("public DBStorage getCustomers()"), lco);
			// The new storage uses the DBAccess picked in the box.
			assertTrue(lco.contains("public DBStorage getExtra() throws Exception {") && lco.contains("dsExtra.setDBAccess(getDBAccess());"), lco);
			
			// the application's server loader has no second copy of the program's classes, which would keep the
			// program from swapping VisionX's work screen access in (the menu would lose every screen)
			assertEquals(1, Collections.list(AppManager.getInstance("shop").getServerClassLoader().getResources(
					DBWorkScreenAccess.class.getName().replace('.', '/') + ".class")).size());
			
			// the menu keeps every screen, and a new screen from the new-screen wizard opens
			ProjX shopApp = (ProjX)visionX.getCurrentApplication().getApplication();
			// The menu is rebuilt before it is checked.
			NewWorkScreenWizardTest.run(shopApp::reloadMenu);
			// Both earlier screens are still in the menu after the reload.
			assertTrue(shopApp.containsWorkScreen(target) && shopApp.containsWorkScreen("apps.shop.screens.CustomerlistWorkScreen"));
			// A third screen shows that the new-screen wizard still works after the storage
			// change.
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Orders", false);
			
			// the compiled screens reopen; the button opens the closed other screen
			NewWorkScreenWizardTest.run(() ->
			{
				// Design mode is turned off before the button is clicked.
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
				// The target screen is closed first, so the click has to open it again.
				app.close(app.getOpenWorkScreens(target)[0]);
				
				// Component 1 of the screen is taken as the button, and clicking it runs its
				// generated handler.
				IContainer screen = (IContainer)app.getOpenWorkScreens("apps.shop.screens.CustomerlistWorkScreen")[0];
				((AbstractButton)screen.getComponent(1).getResource()).doClick();
				
				// One open instance of the target shows that the button reopened it.
				assertEquals(1, app.getOpenWorkScreens(target).length);
				
				// the screen shows the restricted rows
				IDataBook book = ((DataSourceWorkScreen)screen).getDataSource().getDataBooks()[0];
				// Fetching all rows first makes getRowCount count the whole result, not only the
				// rows fetched so far.
				book.fetchAll();
				// Of the two inserted customers, only the one the clause names is shown.
				assertEquals(1, book.getRowCount());
				assertEquals("Anna", book.getValue("NAME"));
			});
			
			// Compared with an empty list so that any collected error appears in the failure
			// message.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Ends the program and setup that ShopAfterSetup created.
			shop.close();
		}
	}
	
	/**
	 * Gets the data row of a page's editor, as the user edits it.
	 * 
	 * @param pContainer the page or a panel of it
	 * @param pColumnName the editor's column
	 * @return the data row or <code>null</code>
	 */
	private static IDataRow editorRow(IContainer pContainer, String pColumnName)
	{
		IDataRow row = null;
		
		// Searches depth first and stops at the first row found, so if two editors share the
		// column, the first in component order wins.
		for (int i = 0; row == null && i < pContainer.getComponentCount(); i++)
		{
			IComponent component = pContainer.getComponent(i);
			
			if (component instanceof IEditorControl && pColumnName.equals(((IEditorControl)component).getColumnName()))
			{
				row = ((IEditorControl)component).getDataRow();
			}
			else if (component instanceof IContainer)
			{
				// A container without the editor returns null, and the loop goes on with the next
				// component.
				row = editorRow((IContainer)component, pColumnName);
			}
		}
		
		// Returns null when no editor in the tree is bound to the column.
		return row;
	}
	
	/**
	 * Waits until a wizard page shows an error message, or none, after a step of the user; its checks run in their
	 * own thread.
	 * 
	 * @param pPage the page
	 * @param pMessage the start of the error message, or <code>null</code> for none
	 * @param pStep the step, for the failure
	 * @throws Throwable if the page fails or shows another message
	 */
	private static void waitForError(WizardPage pPage, String pMessage, String pStep) throws Throwable
	{
		// Polls up to 200 times, every 100 ms, for about 20 seconds; null expects no message,
		// otherwise the message must start with the given text.
		for (int i = 0; i < 200 && !(pMessage == null ? pPage.getErrorMessage() == null : pPage.getErrorMessage() != null && pPage.getErrorMessage().startsWith(pMessage)); i++)
		{
			Thread.sleep(100);
		}
		
		String message = pPage.getErrorMessage();
		
		// Checks again after the loop, so a timeout fails with the step name and the message
		// actually shown.
		assertTrue(pMessage == null ? message == null : message != null && message.startsWith(pMessage), pStep + ": " + message);
	}
	
	/**
	 * Picks an action from the catalogue for the action wizard's last (empty) action, as its action editor does.
	 * 
	 * @param pPage the action wizard's page
	 * @param pLabel the action's label
	 * @param pParameter the source of the action's parameter or <code>null</code>
	 * @throws Throwable if picking fails
	 */
	private static void choose(EditActionsPage pPage, String pLabel, String pParameter) throws Throwable
	{
		// The last action is the empty one the wizard offers, and its LABEL editor's row is the
		// one filled.
		IDataRow row = editorRow(pPage.getAction(pPage.getActionCount() - 1).getEditorPanel(), "LABEL");
		
		// The LABEL column's cell editor is a linked editor, whose reference names the catalogue
		// data book and the column mapping.
		ReferenceDefinition reference = ((ILinkedCellEditor)row.getRowDefinition().getColumnDefinition("LABEL").getDataType().getCellEditor()).getLinkReference();
		IDataBook catalogue = reference.getReferencedDataBook();
		// searchNext gives the index of the row with this label, which becomes the selected row.
		catalogue.setSelectedRow(catalogue.searchNext(new Equals("LABEL", pLabel)));
		// Copies the catalogue's columns into the row's mapped columns, the same values the linked
		// editor sets when the user picks an entry.
		row.setValues(reference.getColumnNames(), catalogue.getValues(reference.getReferencedColumnNames()));
		
		if (pParameter != null)
		{
			// PARAMSOURCE_0 takes the parameter as source text, which is why a quoted string and
			// an unquoted class name lead to different results.
			row.setValue("PARAMSOURCE_0", pParameter);
		}
	}
	
}	// ActionWizardTest
