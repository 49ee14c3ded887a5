/*
 * GUI tests of the Data Types screen in a running program that ShopAfterSetup prepares, with
 * private fields read through GatePassed. The first test clicks through the choices
 * programmatically on the UI thread. It checks the stored DATATYPE and which editors show with
 * their labels, then that the frame fits the window, then the mode of the web settings screen. The
 * second test uses Robot for real mouse and keyboard input to insert, name, choose, save and
 * reopen. The screen field is set on opening and read by editor and shownWithLabels, so both need
 * an open screen. Errors shown by the program collect in errors, which must end empty.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.rad.application.Error;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.visionx.screens.DataTypesWorkScreen;
import com.obnodor.visionx.screens.VaadinUIApplicationSettingsWorkScreen;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.IComponent;

/**
 * Tests the choice lists and the form of Data Types in the running program after its setup, behind the
 * licence gate. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and
 * <code>PGPASSWORD</code> and needs a display; skipped without them.
 */
public class DataTypesTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();

	/** the opened Data Types screen. */
	private DataTypesWorkScreen screen;

	/**
	 * Gets an editor of the Data Types screen.
	 * 
	 * @param pName the name of the editor's field
	 * @return the editor
	 */
	private UIEditor editor(String pName)
	{
		// Reads the named field that DataTypesWorkScreen declares from the currently opened
		// screen, so the screen must be opened first.
		return (UIEditor)GatePassed.get(screen, DataTypesWorkScreen.class, pName);
	}

	/**
	 * Gets the text that an editor shows with a choice list.
	 * 
	 * @param pEditor the editor
	 * @return the shown text
	 * @throws Exception if the editor can't be read
	 */
	private static String shown(UIEditor pEditor) throws Exception
	{
		// A choice editor's cell editor component is a JLabel; its text is read on the UI thread,
		// and any other component type fails the cast.
		return MarketplaceTest.onEdt(() -> ((JLabel)((JVxEditor)pEditor.getResource()).getCellEditorHandler().getCellEditorComponent()).getText());
	}

	/**
	 * Gets which of the editors of the Data Types screen are shown with their labels, and which are hidden with them.
	 * 
	 * @param pNames the names of the editors' fields
	 * @return for each, <code>true</code> if shown with its label, <code>false</code> if hidden with its label
	 * @throws Exception if the form can't be read
	 */
	private List<Boolean> shownWithLabels(String... pNames) throws Exception
	{
		// The layout is read once, outside the UI-thread block, and is then used to find each
		// editor's label.
		AdvancedFormLayout layout = (AdvancedFormLayout)GatePassed.get(screen, DataTypesWorkScreen.class, "detailsFormLayout");
		
		return MarketplaceTest.onEdt(() ->
		{
			List<Boolean> result = new ArrayList<Boolean>();
			
			for (String name : pNames)
			{
				// Visibility comes from isShowing, so an editor in a hidden parent counts as
				// hidden too.
				boolean editor = ((Component)editor(name).getResource()).isShowing();
				
				// Equal states give TRUE or FALSE. An editor shown without its label, or a label
				// without its editor, gives null, which matches no expected list of booleans.
				result.add(editor == ((Component)layout.getLabel(editor(name)).getResource()).isShowing() ? Boolean.valueOf(editor) : null);
			}
			
			return result;
		});
	}

	/**
	 * From the Admin menu, Data Types shows a text type's Data type as "Text" and its image as its label; a click
	 * chooses "Number", which stores <code>BigDecimalDataType</code> and shows Precision, Scale and Signed with their
	 * labels in place of Length with its label, and further clicks choose "Text" again; the frame fits the
	 * program's window with its OK. The mode of the application's web settings shows its display value.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDisplayValuesAndLabels() throws Throwable
	{
		// Both assumptions skip the test rather than fail it when there is no database or display.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The errors list goes to the program's setup, so every error shown to the user is
		// collected here.
		ShopAfterSetup shop = new ShopAfterSetup("t58", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			// Fires the first menu entry registered for the screen's class name with doClick,
			// without using the real mouse.
			NewWorkScreenWizardTest.run(() -> ((AbstractButton)((UIComponent<?>)visionX.getMenu().get(DataTypesWorkScreen.class.getName())[0]).getResource()).doClick());
			// Also stops waiting once an error has been shown, so a failed open surfaces in the
			// errors rather than as a missing screen.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.isOpen(DataTypesWorkScreen.class.getName()) || !errors.isEmpty()));
			
			// The first open instance of the class is the screen just opened.
			screen = (DataTypesWorkScreen)visionX.getOpenWorkScreens(DataTypesWorkScreen.class.getName())[0];
			IDataBook types = (IDataBook)GatePassed.get(screen, DataTypesWorkScreen.class, "dataBook");
			
			// the first type, "Text short"
			assertEquals("StringDataType", types.getValue("DATATYPE"));
			// For the first row both choice editors show the display text "Text", not the stored
			// class name.
			assertEquals(List.of("Text", "Text"), List.of(shown(editor("dataTypeEditor")), shown(editor("imageChooserEditor"))));
			// A text type shows Length only; Precision, Scale and Signed stay hidden along with
			// their labels.
			assertEquals(List.of(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), shownWithLabels("lengthEditor", "precisionEditor", "scaleEditor", "signedEditor"));
			
			// The label is fetched once and reused as the target of every press below.
			JLabel dataType = (JLabel)((JVxEditor)editor("dataTypeEditor").getResource()).getCellEditorHandler().getCellEditorComponent();
			
			// Each press steps to the next choice in this cycle and ends back on Text. A null
			// second entry means the stored value is not checked for that choice.
			for (String[] choice : new String[][] {{"Number", "BigDecimalDataType"}, {"Date/Time", null}, {"Boolean", null}, {"Binary", null}, {"Text", "StringDataType"}})
			{
				// A synthetic MOUSE_PRESSED at (5, 5) with a click count of 1 is dispatched
				// straight to the label on the UI thread, which steps the choice without a real
				// click.
				NewWorkScreenWizardTest.run(() -> dataType.dispatchEvent(new MouseEvent(dataType, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
				
				assertEquals(choice[0], shown(editor("dataTypeEditor")));
				
				if (choice[1] != null)
				{
					assertEquals(choice[1], types.getValue("DATATYPE"));
					
					// For Number the expected list is [false, true, true, true]; for Text it is
					// [true, false, false, false].
					boolean number = "Number".equals(choice[0]);
					
					assertEquals(List.of(Boolean.valueOf(!number), Boolean.valueOf(number), Boolean.valueOf(number), Boolean.valueOf(number)), 
					             shownWithLabels("lengthEditor", "precisionEditor", "scaleEditor", "signedEditor"));
				}
			}
			
			// the frame and its OK inside the program's window
			NewWorkScreenWizardTest.run(() ->
			{
				// The internal frame is found as the ancestor of the screen's Swing component.
				JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, (Component)screen.getResource());
				JDesktopPane desktop = frame.getDesktopPane();
				AbstractButton ok = (AbstractButton)((UIComponent<?>)GatePassed.get(screen, StyledWorkScreen.class, "okButton")).getResource();
				
				assertTrue(new Rectangle(desktop.getSize()).contains(frame.getBounds()), frame.getBounds().toString());
				// convertRectangle with a null target gives the frame's bounds in the window's
				// root coordinates, which must lie within the window's size.
				assertTrue(new Rectangle(SwingUtilities.getWindowAncestor(desktop).getSize()).contains(SwingUtilities.convertRectangle(desktop, frame.getBounds(), null)));
				// OK's bounds are converted from its parent into the desktop's coordinates, so a
				// button placed beyond the visible part of the frame fails.
				assertTrue(ok.isShowing() && new Rectangle(desktop.getSize()).contains(SwingUtilities.convertRectangle(ok.getParent(), ok.getBounds(), desktop)));
			});
			
			// Cancel closes the screen without saving, before the settings are opened.
			NewWorkScreenWizardTest.run(screen::doCancel);
			
			// Settings/Web of the application
			NewWorkScreenWizardTest.run(() ->
			{
				// The items of the settings button's popup menu are matched on the text "Web", and
				// the matching one is clicked.
				for (Component item : ((JVxButton)visionX.getCurrentApplication().settingsButton.getResource()).getPopupMenu().getComponents())
				{
					if ("Web".equals(((JMenuItem)item).getText()))
					{
						((JMenuItem)item).doClick();
					}
				}
			});
			
			// Taken without waiting, so the web settings screen must already be open when run
			// returns.
			VaadinUIApplicationSettingsWorkScreen web = (VaadinUIApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(VaadinUIApplicationSettingsWorkScreen.class.getName())[0];
			IDataBook settings = (IDataBook)GatePassed.get(web, VaadinUIApplicationSettingsWorkScreen.class, "webSettingsBook");
			
			assertEquals("standard", settings.getValue("MODE"));
			// The book stores "standard", while the editor shows the display value "Standard".
			assertEquals("Standard", shown((UIEditor)GatePassed.get(web, VaadinUIApplicationSettingsWorkScreen.class, "modeEditor")));
			
			NewWorkScreenWizardTest.run(web::doCancel);
			
			// Comparing with an empty list puts any collected errors into the failure message.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// The program is closed in finally, so a failed assertion doesn't leave it running for
			// later tests.
			shop.close();
		}
	}

	/**
	 * With the real mouse and keys, from the Admin menu: Insert adds an empty row without an error, which
	 * OK refuses to save without a name; two new types are typed and saved with the sort values of their table
	 * order; clicks on the Image chooser store the chosen image's path, clicks on the Celleditor chooser store the
	 * cell editor of Currency, then of Formatted Number, whose shown format, typed anew, rebuilds the call; the
	 * screen opened again reads them back.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testInsertAndChoosers() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// This setup takes two further arguments and the Development feature, which gives the
		// welcome guide that is closed below.
		ShopAfterSetup shop = new ShopAfterSetup("t61", errors, false, null, ProductFeature.Development);
		
		try
		{
			// the welcome guide after the login is closed
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null));
			// The guide is stopped so that it doesn't cover the components the robot clicks.
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			
			Robot robot = new Robot();
			IDataBook types = open(robot, shop.visionX);
			// count is the number of rows before inserting, so the two new rows get the indexes
			// count and count + 1.
			int count = MarketplaceTest.onEdt(types::getRowCount).intValue();
			// Reads the Insert button through two levels of private fields: the screen's
			// navigation table, then its button.
			IComponent insert = (IComponent)GatePassed.get(GatePassed.get(screen, DataTypesWorkScreen.class, "navigationTable"), NavigationTable.class, "butInsert");
			IComponent ok = (IComponent)GatePassed.get(screen, StyledWorkScreen.class, "okButton");
			
			click(robot, insert);
			// Insert must append and select the new row at index count, in inserting state,
			// without any error.
			assertEquals(List.of(Integer.valueOf(count), Boolean.TRUE, List.of()), MarketplaceTest.onEdt(() -> List.of(Integer.valueOf(types.getSelectedRow()), Boolean.valueOf(types.isInserting()), errors)));
			
			// the row without a name is refused
			click(robot, ok);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!errors.isEmpty()));
			assertTrue(shop.visionX.isOpen(DataTypesWorkScreen.class.getName()));
			// The error dialog is closed with its own OK, and the list is cleared so that the
			// final check sees only later errors.
			click(robot, ((Error)GatePassed.get(shop.visionX, ProjX.class, "error")).getOKButton());
			errors.clear();
			
			// named and of the data type Text
			type(robot, editor("nameEditor"), "first");
			click(robot, editor("dataTypeEditor"));
			click(robot, insert);
			type(robot, editor("nameEditor"), "second");
			click(robot, editor("dataTypeEditor"));
			
			// Two clicks on the image chooser end on "Text long", and the book stores that image's
			// resource path.
			for (int i = 0; i < 2; i++)
			{
				click(robot, editor("imageChooserEditor"));
			}
			assertEquals(List.of("Text long", "/com/obnodor/visionx/images/wizards/workscreen/text_long.png"), List.of(shown(editor("imageChooserEditor")), types.getValue("IMAGE")));
			
			// Seven clicks on the cell editor chooser end on Currency; one click more picks
			// Formatted Number, which fills in the format #,##0.00.
			for (int i = 0; i < 7; i++)
			{
				click(robot, editor("cellEditorChooserEditor"));
			}
			assertEquals(List.of("Currency", "com.obnodor.apps.projx.ProjXUtil.CURRENCY"), List.of(shown(editor("cellEditorChooserEditor")), types.getValue("CELLEDITOR")));
			
			click(robot, editor("cellEditorChooserEditor"));
			assertEquals("#,##0.00", types.getValue("FORMAT"));
			
			// Typing a new format rebuilds CELLEDITOR as a getNumberCellEditor call that carries
			// that format.
			type(robot, editor("formatEditor"), "0.0");
			click(robot, ok);
			// OK saves and closes the screen; the wait ends once it is no longer open.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!shop.visionX.isOpen(DataTypesWorkScreen.class.getName())));
			
			// opened again
			IDataBook again = open(robot, shop.visionX);
			
			assertEquals(List.of("first", "second", "com.obnodor.apps.projx.ProjXUtil.getNumberCellEditor(\"0.0\")", "0.0", "/com/obnodor/visionx/images/wizards/workscreen/text_long.png"), 
			             MarketplaceTest.onEdt(() -> 
			{
				// SORT must equal each row's index from 0 to count + 1, so the new rows were saved
				// in their table order.
				for (int i = 0; i <= count + 1; i++)
				{
					assertEquals(i, ((Number)again.getDataRow(i).getValue("SORT")).intValue());
				}
				// The second new row is selected so that getValue reads it, while
				// getDataRow(count) reads the first.
				again.setSelectedRow(count + 1);
				
				return List.of(again.getDataRow(count).getValue("NAME"), again.getValue("NAME"), again.getValue("CELLEDITOR"), again.getValue("FORMAT"), again.getValue("IMAGE"));
			}));
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * Opens Data Types with the mouse from the Admin tab of the menu.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pVisionX the program
	 * @return the book of the data types
	 * @throws Throwable if opening fails
	 */
	private IDataBook open(Robot pRobot, VisionX pVisionX) throws Throwable
	{
		// The Admin tab is found by its title, and its title button is clicked so that the menu
		// shows the Data Types entry.
		for (IComponent tab : ((UIPanel)GatePassed.get(pVisionX.getMenu(), TabMenu.class, "tabBar")).getComponents())
		{
			if ("Admin".equals(((TabMenu.Tab)tab).getTitle()))
			{
				click(pRobot, (IComponent)GatePassed.get(tab, TabMenu.Tab.class, "titleButton"));
			}
		}
		click(pRobot, pVisionX.getMenu().get(DataTypesWorkScreen.class.getName())[0]);
		// Also returns when an error was shown, so a failed open is caught by the errors check.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(pVisionX.isOpen(DataTypesWorkScreen.class.getName()) || !errors.isEmpty()));
		
		// Setting the field here lets editor and shownWithLabels read this screen.
		screen = (DataTypesWorkScreen)pVisionX.getOpenWorkScreens(DataTypesWorkScreen.class.getName())[0];
		
		return (IDataBook)GatePassed.get(screen, DataTypesWorkScreen.class, "dataBook");
	}
	
	/**
	 * Clicks with the mouse in the middle of a component once it shows.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @throws Exception if the click fails
	 */
	private static void click(Robot pRobot, IComponent pComponent) throws Exception
	{
		// Robot clicks at screen positions, and a component has none until it shows, so the click
		// waits for that first.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(((Component)pComponent.getResource()).isShowing()));
		GuideTest.click(pRobot, pComponent);
	}
	
	/**
	 * Types a text into an editor with the keys (Shift for capitals), in place of its text, and presses Enter.
	 * 
	 * @param pRobot the robot that types
	 * @param pEditor the editor
	 * @param pText the text
	 * @throws Exception if typing fails
	 */
	static void type(Robot pRobot, UIEditor pEditor, String pText) throws Exception
	{
		// The click gives the editor the focus before any keys are pressed.
		click(pRobot, pEditor);
		// Ctrl+A selects the existing text, so the keys below replace it rather than append to it.
		pRobot.keyPress(KeyEvent.VK_CONTROL);
		pRobot.keyPress(KeyEvent.VK_A);
		pRobot.keyRelease(KeyEvent.VK_A);
		pRobot.keyRelease(KeyEvent.VK_CONTROL);
		
		// A newline is appended so that Enter comes last and commits the value; "first" becomes f,
		// i, r, s, t, Enter.
		for (char key : (pText + "\n").toCharArray())
		{
			int code = KeyEvent.getExtendedKeyCodeForChar(key);
			
			// Shift is held only around uppercase letters; the key code itself comes from
			// getExtendedKeyCodeForChar.
			if (Character.isUpperCase(key))
			{
				pRobot.keyPress(KeyEvent.VK_SHIFT);
			}
			pRobot.keyPress(code);
			pRobot.keyRelease(code);
			
			if (Character.isUpperCase(key))
			{
				pRobot.keyRelease(KeyEvent.VK_SHIFT);
			}
		}
		// Waits until the UI has handled the keys, so the caller reads the committed value.
		pRobot.waitForIdle();
	}
	
}	// DataTypesTest
