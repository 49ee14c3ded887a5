/*
 * Builds an in-memory data book with three columns and a running screen that already edits one of
 * them. It then asks DetailPanelGenerator for a form, through a SimpleJavaSource that names both
 * the book and the editor. Everything runs on the Swing event thread with a visible frame. The
 * generated tile and the run-time form that design2Run pairs with it are passed out through an
 * array and checked afterwards, and the frame is disposed in finally even when generation fails.
 */
package com.obnodor.visionx.designer.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.designer.DesignPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Tests the form generator of the designer's data tab: a data book dropped as a form
 * gets a tile with a thumbnail and a group panel with a label and an editor for every column
 * that has no editor in the screen yet.
 */
public class DetailPanelGeneratorTest
{
	/**
	 * Generates the form of a customer book whose screen already edits the city.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testGenerate() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Slot 0 holds the designer tile and slot 1 the run-time component that the map pairs with
		// it.
		Object[] result = new Object[3];
		
		SwingUtilities.invokeAndWait(() ->
		{
			JFrame frame = new JFrame();
			
			try
			{
				UIFactoryManager.getFactoryInstance(SwingFactory.class);
				// as VisionX registers the designer's panel
				UIDesignPanel.register(SwingFactory.class, DesignPanel.class);
				
				MemDataBook book = new MemDataBook();
				book.setName("customers");
				
				for (String column : new String[] {"NAME", "CITY", "ZIP"})
				{
					ColumnDefinition cd = new ColumnDefinition(column);
					// Each label keeps only the first letter upper case, so ZIP gives Zip, which
					// the form's labels are checked against.
					cd.setLabel(column.charAt(0) + column.substring(1).toLowerCase());
					book.getRowDefinition().addColumnDefinition(cd);
				}
				book.open();
				
				// the running screen already shows an editor of the city
				UIEditor cityEditor = new UIEditor(book, "CITY");
				UIPanel screen = new UIPanel();
				screen.add(cityEditor);
				
				frame.getContentPane().add((Component)screen.getResource());
				frame.setSize(300, 200);
				frame.setVisible(true);
				// as the application notifies a shown screen
				screen.addNotify();
				
				SimpleJavaSource source = new SimpleJavaSource();
				source.setFieldValue("customers", book);
				// Naming the city editor as a field lets the generator see that CITY already has
				// an editor and leave it out of the form.
				source.setFieldValue("editCity", cityEditor);
				
				Map<IComponent, IComponent> design2Run = new HashMap<IComponent, IComponent>();
				
				// The generator fills design2Run with each design component and its running
				// counterpart, and the tile is looked up in it right below.
				IComponent tile = new DetailPanelGenerator().generate(new UIDesigner(), source, book, false, design2Run, "Form", null);
				
				result[0] = tile;
				result[1] = design2Run.get(tile);
			}
			catch (Throwable th)
			{
				// Wrapping the failure lets a checked exception leave the lambda, and
				// invokeAndWait passes it on to the test as an InvocationTargetException.
				throw new RuntimeException(th);
			}
			finally
			{
				frame.dispose();
			}
		});
		
		UIPanel tile = (UIPanel)result[0];
		
		assertNotNull(tile);
		// The tile has two parts: the thumbnail icon at index 0 and the caption label at index 1,
		// whose text is the name passed to generate.
		assertEquals(2, tile.getComponentCount());
		assertNotNull(((UIIcon)tile.getComponent(0)).getImage(), "thumbnail of the form");
		assertEquals("Form", ((UILabel)tile.getComponent(1)).getText());
		
		UIGroupPanel form = (UIGroupPanel)result[1];
		UIFormLayout layout = (UIFormLayout)form.getLayout();
		
		// The group panel's title is the book name customers with its first letter raised.
		assertEquals("Customers", form.getText());
		
		// name and zip, the city has its editor; rows follow the column index
		assertEquals(4, form.getComponentCount());
		assertEquals("Name", ((UILabel)form.getComponent(0)).getText());
		assertEquals("NAME", ((UIEditor)form.getComponent(1)).getColumnName());
		assertEquals("Zip", ((UILabel)form.getComponent(2)).getText());
		assertEquals("ZIP", ((UIEditor)form.getComponent(3)).getColumnName());
		
		// ZIP has column index 2 in the book, so its editor sits on row anchor 2 even though only
		// two rows are filled, and row 1, which would be CITY's, stays empty; the editor is in
		// layout column 1, to the right of its label.
		IConstraints zipCons = layout.getConstraints(form.getComponent(3));
		assertSame(layout.getRowTopAnchor(2), zipCons.getTopAnchor());
		assertSame(layout.getColumnLeftAnchor(1), zipCons.getLeftAnchor());
	}
	
}	// DetailPanelGeneratorTest
