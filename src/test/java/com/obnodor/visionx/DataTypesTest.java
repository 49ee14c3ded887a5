package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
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

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.visionx.screens.DataTypesWorkScreen;
import com.obnodor.visionx.screens.VaadinUIApplicationSettingsWorkScreen;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataBook;

/**
 * Tests the choice lists and the form of Data Types (issue 58) in the running program after its setup, behind the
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
		AdvancedFormLayout layout = (AdvancedFormLayout)GatePassed.get(screen, DataTypesWorkScreen.class, "detailsFormLayout");
		
		return MarketplaceTest.onEdt(() ->
		{
			List<Boolean> result = new ArrayList<Boolean>();
			
			for (String name : pNames)
			{
				boolean editor = ((Component)editor(name).getResource()).isShowing();
				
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
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("t58", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.run(() -> ((AbstractButton)((UIComponent<?>)visionX.getMenu().get(DataTypesWorkScreen.class.getName())[0]).getResource()).doClick());
			MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.isOpen(DataTypesWorkScreen.class.getName()) || !errors.isEmpty()));
			
			screen = (DataTypesWorkScreen)visionX.getOpenWorkScreens(DataTypesWorkScreen.class.getName())[0];
			IDataBook types = (IDataBook)GatePassed.get(screen, DataTypesWorkScreen.class, "dataBook");
			
			// the first type, "Text short"
			assertEquals("StringDataType", types.getValue("DATATYPE"));
			assertEquals(List.of("Text", "Text"), List.of(shown(editor("dataTypeEditor")), shown(editor("imageChooserEditor"))));
			assertEquals(List.of(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), shownWithLabels("lengthEditor", "precisionEditor", "scaleEditor", "signedEditor"));
			
			JLabel dataType = (JLabel)((JVxEditor)editor("dataTypeEditor").getResource()).getCellEditorHandler().getCellEditorComponent();
			
			for (String[] choice : new String[][] {{"Number", "BigDecimalDataType"}, {"Date/Time", null}, {"Boolean", null}, {"Binary", null}, {"Text", "StringDataType"}})
			{
				NewWorkScreenWizardTest.run(() -> dataType.dispatchEvent(new MouseEvent(dataType, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
				
				assertEquals(choice[0], shown(editor("dataTypeEditor")));
				
				if (choice[1] != null)
				{
					assertEquals(choice[1], types.getValue("DATATYPE"));
					
					boolean number = "Number".equals(choice[0]);
					
					assertEquals(List.of(Boolean.valueOf(!number), Boolean.valueOf(number), Boolean.valueOf(number), Boolean.valueOf(number)), 
					             shownWithLabels("lengthEditor", "precisionEditor", "scaleEditor", "signedEditor"));
				}
			}
			
			// the frame and its OK inside the program's window
			NewWorkScreenWizardTest.run(() ->
			{
				JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, (Component)screen.getResource());
				JDesktopPane desktop = frame.getDesktopPane();
				AbstractButton ok = (AbstractButton)((UIComponent<?>)GatePassed.get(screen, StyledWorkScreen.class, "okButton")).getResource();
				
				assertTrue(new Rectangle(desktop.getSize()).contains(frame.getBounds()), frame.getBounds().toString());
				assertTrue(new Rectangle(SwingUtilities.getWindowAncestor(desktop).getSize()).contains(SwingUtilities.convertRectangle(desktop, frame.getBounds(), null)));
				assertTrue(ok.isShowing() && new Rectangle(desktop.getSize()).contains(SwingUtilities.convertRectangle(ok.getParent(), ok.getBounds(), desktop)));
			});
			
			NewWorkScreenWizardTest.run(screen::doCancel);
			
			// Settings/Web of the application
			NewWorkScreenWizardTest.run(() ->
			{
				for (Component item : ((JVxButton)visionX.getCurrentApplication().settingsButton.getResource()).getPopupMenu().getComponents())
				{
					if ("Web".equals(((JMenuItem)item).getText()))
					{
						((JMenuItem)item).doClick();
					}
				}
			});
			
			VaadinUIApplicationSettingsWorkScreen web = (VaadinUIApplicationSettingsWorkScreen)visionX.getOpenWorkScreens(VaadinUIApplicationSettingsWorkScreen.class.getName())[0];
			IDataBook settings = (IDataBook)GatePassed.get(web, VaadinUIApplicationSettingsWorkScreen.class, "webSettingsBook");
			
			assertEquals("standard", settings.getValue("MODE"));
			assertEquals("Standard", shown((UIEditor)GatePassed.get(web, VaadinUIApplicationSettingsWorkScreen.class, "modeEditor")));
			
			NewWorkScreenWizardTest.run(web::doCancel);
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// DataTypesTest
