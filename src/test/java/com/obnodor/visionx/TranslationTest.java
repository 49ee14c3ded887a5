package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.server.AppManager;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;

/**
 * Tests the translation tab of the application settings (job A30) in the running program behind the licence gate, for a
 * new application with a screen from the new-screen wizard: its first language and a second one are added (each gets
 * the application's texts), two texts are translated in each and one changed, the second language row is deleted with
 * its texts only, an empty language row is refused, and OK writes the first language's translation file. Needs
 * PostgreSQL and a display like {@link NewWorkScreenWizardTest}.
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
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("ttr", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			IWorkScreen[] screen = new IWorkScreen[1];
			IDataBook[] books = new IDataBook[2];
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doSettings();
				screen[0] = visionX.getWorkScreens()[visionX.getWorkScreens().length - 1];
				books[0] = (IDataBook)GatePassed.get(screen[0], ApplicationSettingsWorkScreen.class, "languages");
				books[1] = (IDataBook)GatePassed.get(screen[0], ApplicationSettingsWorkScreen.class, "translations");
			});
			IDataBook languages = books[0];
			IDataBook translations = books[1];
			int[] count = new int[1];
			
			// the first language of the application, then a second one that gets the first one's texts
			for (String[] language : new String[][] {{"German", "de"}, {"French", "fr"}})
			{
				NewWorkScreenWizardTest.run(() -> languages.insert(false));
				NewWorkScreenWizardTest.run(() -> languages.setValues(new String[] {"LANGUAGE", "LANG_CODE"}, language));
			}
			
			NewWorkScreenWizardTest.run(() ->
			{
				translate(translations, "Customers", "Clients", "Name", "Nom");
				
				languages.setSelectedRow(0);
				count[0] = translations.getRowCount();
				translate(translations, "Customers", "Kunden", "Name", "Bezeichnung");
				translate(translations, "Customers", "Kundschaft");
				
				// the French language row goes, with its texts only
				languages.setSelectedRow(1);
				languages.delete();
				
				assertEquals(1, languages.getRowCount());
				assertEquals("de", languages.getValue("LANG_CODE"));
				assertEquals(count[0], translations.getRowCount());
				assertEquals("Bezeichnung", translations.getDataRow(translations.searchNext(new Equals("TEXT", "Name"))).getValue("TRANSLATION"));
			});
			
			// an empty language row is refused
			NewWorkScreenWizardTest.run(() ->
			{
				languages.insert(false);
				assertThrows(ModelException.class, () -> languages.insert(false));
			});
			NewWorkScreenWizardTest.run(() ->
			{
				assertEquals("Please choose a language!", assertThrows(RuntimeException.class, ((StyledWorkScreen)screen[0])::doOk).getCause().getMessage());
				languages.delete();
				
				((StyledWorkScreen)screen[0]).doOk();
			});
			
			File dir = AppManager.getInstance("shop").getClientSourceDir();
			Properties properties = new Properties();
			
			try (FileInputStream in = new FileInputStream(new File(dir, "translation_de.xml")))
			{
				properties.loadFromXML(in);
			}
			
			assertEquals("Kundschaft", properties.getProperty("Customers"));
			assertEquals("Bezeichnung", properties.getProperty("Name"));
			assertFalse(new File(dir, "translation_fr.xml").exists());
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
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
			pTranslations.setSelectedRow(pTranslations.searchNext(new Equals("TEXT", pTexts[i])));
			pTranslations.setValue("TRANSLATION", pTexts[i + 1]);
		}
	}
	
}	// TranslationTest
