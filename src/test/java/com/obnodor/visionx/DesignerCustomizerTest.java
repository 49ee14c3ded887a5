package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.AbstractCustomizer;
import com.obnodor.visionx.designer.customizer.ColorCustomizer;
import com.obnodor.visionx.designer.customizer.FontCustomizer;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.customizer.ColorChooserPage;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import com.obnodor.util.xml.XmlNode;

/**
 * Tests the designer's customizers (job A23) in the running program behind the licence gate: a label dropped from
 * the palette on a screen from the new-screen wizard gets a colour and a font through the colour and font
 * customizers of the designer's customizer panel; the screen's source holds them and compiles, the reopened
 * screen's label shows them. Needs PostgreSQL and a display; skipped without.
 */
public class DesignerCustomizerTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * A dropped label's colour and font are set through the customizers; the frame-only customizers stay hidden.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testColorFont() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("cst", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			
			NewWorkScreenWizardTest.run(() ->
			{
				XmlNode element = designer.getDesignerConfig().getNodes("/designer/elementgroup/element").get(0);
				UIComponent<?> label = designer.createComponent(element);
				((IContainer)designer.getWorkScreenInstances().getFieldValue("this")).add(label, UIBorderLayout.NORTH);
				designer.endDraggingComponent(label);
			});
			
			NewWorkScreenWizardTest.run(() ->
			{
				designer.doSelectComponent((IComponent)designer.getWorkScreenInstances().getFieldValue("labelMain"));
				designer.openCustomizer();
				
				List<String> visible = new ArrayList<String>();
				
				for (AbstractCustomizer customizer : ((UniversalComponentCustomizer)designer.getCustomizer()).getCustomizers())
				{
					if (customizer.isVisible())
					{
						visible.add(customizer.getClass().getSimpleName());
					}
					
					if (customizer instanceof ColorCustomizer)
					{
						((ColorCustomizer)customizer).doShowForeground();
						
						WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
						((ColorChooserPage)frame.getCurrentWizardPage()).doSelectColor(UIColor.red);
						frame.finishWizard();
					}
					else if (customizer instanceof FontCustomizer)
					{
						((UIEditor)customizer.getComponent(1)).getDataRow().setValue("SIZE", BigDecimal.valueOf(20));
					}
				}
				
				// a label gets the colour and font customizers, not the action customizer of buttons
				assertTrue(visible.contains("ColorCustomizer") && visible.contains("FontCustomizer"), visible.toString());
				assertFalse(visible.contains("ActionCustomizer"), visible.toString());
				
				designer.getCustomizer().finishCustomizing();
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			File base = new File(System.getProperty("Configuration.basedir"), "apps/shop");
			String source = new String(Files.readAllBytes(new File(base, "src.client/apps/shop/screens/CustomersWorkScreen.java").toPath()));
			assertTrue(source.contains("labelMain.setFont(new jvx.rad.genui.UIFont(\"Dialog\", 0, 20));\n\t\tlabelMain.setForeground(UIColor.red);"), source);
			
			// the compiled screen reopens with the label's colour and font
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
				IComponent label = ((IContainer)app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen")[0]).getComponent(1);
				
				assertEquals(UIColor.red, label.getForeground());
				assertEquals(20, label.getFont().getSize());
			});
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// DesignerCustomizerTest
