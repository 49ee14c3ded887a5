/*
 * Drives the settings screen of a freshly set-up application, first through its data books on the
 * Swing event thread and then with java.awt.Robot as a user would. The languages and translations
 * data books are read from private fields of the settings screen, and each check on them runs
 * through NewWorkScreenWizardTest.run or MarketplaceTest.waitFor. The selected language row
 * decides which texts are translated and which row counts are compared. Errors shown to the user
 * are gathered in errors and must stay empty, and the set-up is always closed in finally.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.server.AppManager;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;

/**
 * Tests the translation tab of the application settings in the running program behind the licence gate, for a
 * new application with a screen from the new-screen wizard: its first language and a second one are added (each gets
 * the application's texts), two texts are translated in each, the second language row is deleted with its texts only,
 * one text is changed and another translated in the table with the real mouse and keys, an empty
 * language row is refused, and OK writes the first language's translation file. Needs PostgreSQL and a display like
 * {@link NewWorkScreenWizardTest}.
 */
public class TranslationTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Adds, translates and deletes languages of a new application.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTranslate() throws Throwable
	{
		// The database login needs all three variables; without them, or without a display, the
		// test is skipped rather than failed.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The same errors list goes to the set-up and to the wizard, so anything shown to the user
		// during the test ends up in it.
		ShopAfterSetup shop = new ShopAfterSetup("ttr", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			// the "Next steps" guide of the first screen and the designer's overview guide, whose overlay takes the
			// clicks beside its marks, are closed
			Robot robot = new Robot();
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null));
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			// The robot waits until the event queue is idle, so the first guide's stop is handled
			// before the second guide is stopped.
			robot.waitForIdle();
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			
			// One-element arrays carry the screen and the books out of the lambda, since a lambda
			// can't assign local variables.
			IWorkScreen[] screen = new IWorkScreen[1];
			IDataBook[] books = new IDataBook[2];
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doSettings();
				// The settings screen opened by doSettings is taken as the last of the open work
				// screens.
				screen[0] = visionX.getWorkScreens()[visionX.getWorkScreens().length - 1];
				// The data books are private fields of the settings screen and are read by name.
				books[0] = (IDataBook)GatePassed.get(screen[0], ApplicationSettingsWorkScreen.class, "languages");
				books[1] = (IDataBook)GatePassed.get(screen[0], ApplicationSettingsWorkScreen.class, "translations");
			});
			IDataBook languages = books[0];
			IDataBook translations = books[1];
			int[] count = new int[1];
			
			// the first language of the application, then a second one that gets the first one's texts
			for (String[] language : new String[][] {{"German", "de"}, {"French", "fr"}})
			{
				// The language rows are inserted one at a time, so the French row, added last, is
				// selected after the loop, and the first translate call below fills in French
				// texts.
				NewWorkScreenWizardTest.run(() -> languages.insert(false));
				NewWorkScreenWizardTest.run(() -> languages.setValues(new String[] {"LANGUAGE", "LANG_CODE"}, language));
			}
			
			NewWorkScreenWizardTest.run(() ->
			{
				translate(translations, "Customers", "Clients", "Name", "Nom");
				
				languages.setSelectedRow(0);
				// The number of German texts is kept to show that the delete below removes only
				// the French ones.
				count[0] = translations.getRowCount();
				translate(translations, "Customers", "Kunden", "Name", "Bezeichnung");
				
				// the French language row goes, with its texts only
				languages.setSelectedRow(1);
				// Row 1 is French, so German stays as the only language, and its Bezeichnung
				// translation is still there.
				languages.delete();
				
				assertEquals(1, languages.getRowCount());
				assertEquals("de", languages.getValue("LANG_CODE"));
				assertEquals(count[0], translations.getRowCount());
				assertEquals("Bezeichnung", translations.getDataRow(translations.searchNext(new Equals("TEXT", "Name"))).getValue("TRANSLATION"));
			});
			
			// with the real mouse and keys in the Translation tab: a click on Customers' translation, F2 (which
			// ends the editor of the click) and F2 again give the focus to the text area of its editor, keys typed into it
			// change Kunden at its end to Kundschaft; a click on Company's translation stores it and selects
			// Company; F2, then a key typed on the table starts the edit of Company's translation with that key, and a click
			// on Customers' translation stores Firma; F2 and keys typed on the table add to the end of Kundschaft
			JTabbedPane tabs = (JTabbedPane)((IComponent)GatePassed.get(screen[0], ApplicationSettingsWorkScreen.class, "tabset")).getResource();
			JTable table = NewWorkScreenWizardTest.table(translations).getJTable();
			
			MarketplaceTest.waitFor(() -> Boolean.valueOf(tabs.isShowing()));
			NewWorkScreenWizardTest.click(robot, tabs, MarketplaceTest.onEdt(() -> tabs.getBoundsAt(tabs.indexOfTab("Translation"))));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(table.isShowing()));
			
			// cell scrolls the row into view on the event thread before the click lands on it.
			NewWorkScreenWizardTest.click(robot, table, cell(table, translations, "Customers"));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(table.isEditing() && "Customers".equals(translations.getValue("TEXT"))));
			MasterDetailTableTest.press(robot, KeyEvent.VK_F2);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!table.isEditing()));
			MasterDetailTableTest.press(robot, KeyEvent.VK_F2);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(table.isEditing() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextArea
			                                              && SwingUtilities.isDescendingFrom(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), table.getEditorComponent())));
			// Two backspaces remove en from Kunden, and the typed letters turn it into Kundschaft.
			MasterDetailTableTest.press(robot, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_S, KeyEvent.VK_C, KeyEvent.VK_H, KeyEvent.VK_A, KeyEvent.VK_F, KeyEvent.VK_T);
			
			NewWorkScreenWizardTest.click(robot, table, cell(table, translations, "Company"));
			// Clicking another row ends the edit; the wait checks the value stored in the data
			// book, not the text in the cell.
			MarketplaceTest.waitFor(() -> Boolean.valueOf("Company".equals(translations.getValue("TEXT")) && table.getSelectedRow() == translations.getSelectedRow()
			                                              && "Kundschaft".equals(translations.getDataRow(translations.searchNext(new Equals("TEXT", "Customers"))).getValue("TRANSLATION"))));
			MasterDetailTableTest.press(robot, KeyEvent.VK_F2);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!table.isEditing() && table.isFocusOwner()));
			// Holding Shift around F makes the first letter a capital, so the edit started on the
			// table reads Firma.
			robot.keyPress(KeyEvent.VK_SHIFT);
			MasterDetailTableTest.press(robot, KeyEvent.VK_F);
			robot.keyRelease(KeyEvent.VK_SHIFT);
			MasterDetailTableTest.press(robot, KeyEvent.VK_I, KeyEvent.VK_R, KeyEvent.VK_M, KeyEvent.VK_A);
			
			NewWorkScreenWizardTest.click(robot, table, cell(table, translations, "Customers"));
			MarketplaceTest.waitFor(() -> Boolean.valueOf("Customers".equals(translations.getValue("TEXT"))
			                                              && "Firma".equals(translations.getDataRow(translations.searchNext(new Equals("TEXT", "Company"))).getValue("TRANSLATION"))));
			MasterDetailTableTest.press(robot, KeyEvent.VK_F2);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!table.isEditing() && table.isFocusOwner()));
			// Typed on the table after F2, the letters continue the existing text, turning
			// Kundschaft into Kundschaften.
			MasterDetailTableTest.press(robot, KeyEvent.VK_E, KeyEvent.VK_N);
			NewWorkScreenWizardTest.click(robot, table, cell(table, translations, "Company"));
			MarketplaceTest.waitFor(() -> Boolean.valueOf("Company".equals(translations.getValue("TEXT"))
			                                              && "Kundschaften".equals(translations.getDataRow(translations.searchNext(new Equals("TEXT", "Customers"))).getValue("TRANSLATION"))));
			
			// an empty language row is refused
			NewWorkScreenWizardTest.run(() ->
			{
				// The first insert succeeds; the second must throw ModelException because the new
				// row still has no language.
				languages.insert(false);
				assertThrows(ModelException.class, () -> languages.insert(false));
			});
			NewWorkScreenWizardTest.run(() ->
			{
				// doOk wraps the refusal in a RuntimeException whose cause carries the message;
				// once the empty row is deleted, doOk succeeds.
				assertEquals("Please choose a language!", assertThrows(RuntimeException.class, ((StyledWorkScreen)screen[0])::doOk).getCause().getMessage());
				languages.delete();
				
				((StyledWorkScreen)screen[0]).doOk();
			});
			
			// The translations are read back from the client source folder of the application
			// named shop.
			File dir = AppManager.getInstance("shop").getClientSourceDir();
			Properties properties = new Properties();
			
			// Each language has its own translation file in XML properties format, keyed by the
			// original text.
			try (FileInputStream in = new FileInputStream(new File(dir, "translation_de.xml")))
			{
				properties.loadFromXML(in);
			}
			
			assertEquals("Kundschaften", properties.getProperty("Customers"));
			assertEquals("Bezeichnung", properties.getProperty("Name"));
			assertEquals("Firma", properties.getProperty("Company"));
			// The French language was deleted before OK, so no French file is written.
			assertFalse(new File(dir, "translation_fr.xml").exists());
			
			// Comparing with an empty list makes a failure print the errors shown to the user.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Runs even when an assertion fails, so the set-up is always closed.
			shop.close();
		}
	}
	
	/**
	 * Translates texts of the selected language, as the user types them into the table.
	 * 
	 * @param pTranslations the texts
	 * @param pTexts pairs of text and translation
	 * @throws Exception if a text is missing
	 */
	private static void translate(IDataBook pTranslations, String... pTexts) throws Exception
	{
		for (int i = 0; i < pTexts.length; i += 2)
		{
			// searchNext gives the row index of the text, and that row is selected before its
			// translation is set; the texts come in pairs, the text at index i and its translation
			// at i + 1.
			pTranslations.setSelectedRow(pTranslations.searchNext(new Equals("TEXT", pTexts[i])));
			pTranslations.setValue("TRANSLATION", pTexts[i + 1]);
		}
	}
	
	/**
	 * Scrolls the table to the translation of a text, as the user scrolls to it.
	 * 
	 * @param pTable the table
	 * @param pTranslations the texts
	 * @param pText the text
	 * @return the area of its translation cell in the table
	 * @throws Exception if the text is missing
	 */
	private static Rectangle cell(JTable pTable, IDataBook pTranslations, String pText) throws Exception
	{
		return MarketplaceTest.onEdt(() ->
		{
			// Column 1 holds the translation; the rectangle is in table coordinates and is
			// scrolled into view so that the robot's click hits a visible cell.
			Rectangle cell = pTable.getCellRect(pTranslations.searchNext(new Equals("TEXT", pText)), 1, false);
			
			pTable.scrollRectToVisible(cell);
			
			return cell;
		});
	}
	
}	// TranslationTest
