/*
 * Builds its own program, makes a Customers screen with the new-screen wizard, then in the
 * designer drops a label and sets its text, adds a panel without layout and places a second label
 * in it with fixed bounds. Once the wizard is done, it reads the saved screen source from disk and
 * checks which property calls it holds. It then adds German and the translation Kunden in the
 * settings screen and leaves design mode, where the compiled screen must show Kunden. The program
 * is closed in finally even when a check fails.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.TextCustomizer;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * Tests the screen source that the designer saves, in the running program behind the licence gate: a label dropped on
 * a screen from the new-screen wizard gets the text "Customers", another one is placed in a panel without layout; the
 * application gets a German translation (Customers = Kunden) in the settings and runs in German. The source holds
 * no design-time state (parent, translation, size, location) and bounds only for the label in the panel without
 * layout, and the compiled screen shows "Kunden". Needs PostgreSQL and a display; skipped without.
 */
public class DesignerTranslationTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * A dropped label is translated at run time, and the screen source holds only the properties the user set.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTranslatedLabel() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("dtr", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			// The first element of the designer's element group is used for both labels; the
			// source names them labelMain and labelLabel.
			XmlNode element = designer.getDesignerConfig().getNodes("/designer/elementgroup/element").get(0);
			// The screen's container is the designer's instance stored under "this".
			IContainer screen = (IContainer)designer.getWorkScreenInstances().getFieldValue("this");
			
			NewWorkScreenWizardTest.run(() ->
			{
				UIComponent<?> label = designer.createComponent(element);
				screen.add(label, UIBorderLayout.NORTH);
				// Each add is followed by endDraggingComponent, as after a drop in the designer.
				designer.endDraggingComponent(label);
				
				// the label's text typed into the designer's text customizer
				designer.configureComponent(label);
				TextCustomizer text = (TextCustomizer)GatePassed.get(designer, UIDesigner.class, "textCustomizer");
				((UITextField)GatePassed.get(text, TextCustomizer.class, "textField")).setText("Customers");
				text.finishCustomizing();
				
				UIPanel panel = new UIPanel();
				screen.add(panel, UIBorderLayout.SOUTH);
				designer.endDraggingComponent(panel);
				
				UIComponent<?> placed = designer.createComponent(element);
				panel.add(placed);
				// The bounds are set on a component in a panel without layout, so they are the
				// only bounds written to the source.
				placed.setBounds(new UIRectangle(10, 20, 100, 20));
				designer.endDraggingComponent(placed);
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			File base = new File(System.getProperty("Configuration.basedir"), "apps/shop");
			// The saved source is read from the shop app under the Configuration.basedir system
			// property.
			String source = new String(Files.readAllBytes(new File(base, "src.client/apps/shop/screens/CustomersWorkScreen.java").toPath()));
			
			assertTrue(source.contains("labelMain.setText(\"Customers\");"), source);
			assertFalse(source.contains("setParent") || source.contains("setTranslation") || source.contains("setSize") || source.contains("setLocation"), source);
			// Equal first and last positions of ".setBounds(" mean at most one such call; the next
			// line shows that it is the one on labelLabel.
			assertEquals(source.indexOf(".setBounds("), source.lastIndexOf(".setBounds("), source);
			assertTrue(source.contains("labelLabel.setBounds(new jvx.rad.genui.UIRectangle(10, 20, 100, 20));"), source);
			
			// the German translation in the settings, and German as the application's language
			IWorkScreen[] settings = new IWorkScreen[1];
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doSettings();
				// The settings screen is taken as the last work screen, the one doSettings has
				// just opened.
				settings[0] = visionX.getWorkScreens()[visionX.getWorkScreens().length - 1];
			});
			
			IDataBook languages = (IDataBook)GatePassed.get(settings[0], ApplicationSettingsWorkScreen.class, "languages");
			IDataBook translations = (IDataBook)GatePassed.get(settings[0], ApplicationSettingsWorkScreen.class, "translations");
			IDataBook applications = (IDataBook)GatePassed.get(settings[0], ApplicationSettingsWorkScreen.class, "applications");
			
			// Each change runs as its own step: first a new language row, then its values.
			NewWorkScreenWizardTest.run(() -> languages.insert(false));
			NewWorkScreenWizardTest.run(() -> languages.setValues(new String[] {"LANGUAGE", "LANG_CODE"}, new String[] {"German", "de"}));
			NewWorkScreenWizardTest.run(() ->
			{
				// The translations book lists the text Customers taken from the saved screen.
				translations.setSelectedRow(translations.searchNext(new Equals("TEXT", "Customers")));
				translations.setValue("TRANSLATION", "Kunden");
				// Setting the application's language to German makes getLanguage return "de" once
				// the application runs.
				applications.setValues(new String[] {"LANGUAGE", "LANG_CODE"}, new String[] {"German", "de"});
				
				((StyledWorkScreen)settings[0]).doOk();
			});
			
			// the compiled screen opens in the application, in German
			NewWorkScreenWizardTest.run(() ->
			{
				// Leaving design mode runs the compiled screen in the application.
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
				IComponent label = ((IContainer)app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen")[0]).getComponent(1);
				
				assertEquals("de", app.getLanguage());
				// The label's Swing JLabel, reached through getResource, must show the translated
				// text instead of Customers.
				assertEquals("Kunden", ((JLabel)label.getResource()).getText());
			});
			
			// Any error shown to the user during the steps above makes the test fail.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// DesignerTranslationTest
