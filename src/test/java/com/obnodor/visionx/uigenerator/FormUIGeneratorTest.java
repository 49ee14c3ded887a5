/*
 * Checks the form the generator builds for a book of three single-line text columns and one
 * multi-line column, with two fields a row. The book and the generator run on the Swing event
 * thread once the Swing factory is registered, and the result comes out through a one-slot array.
 * The assertions then walk the form layout of the returned panel, and assertCell compares each
 * component's anchors with the layout's column and row anchors.
 */
package com.obnodor.visionx.uigenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Tests the form generation of the work screen wizard: the form generator lays out a
 * label and an editor per column, a given number of fields a row, and gives a multi-line column
 * a row of its own that stretches to the right edge.
 */
public class FormUIGeneratorTest
{
	/**
	 * Checks that a constraint lies at the given column and row of the layout.
	 * 
	 * @param pLayout the layout
	 * @param pComponent the component
	 * @param pColumn the expected start column
	 * @param pRow the expected row
	 */
	private static void assertCell(UIFormLayout pLayout, IComponent pComponent, int pColumn, int pRow)
	{
		// The anchors are compared with assertSame, so the component must hang on the very anchor
		// objects the layout hands out for that column and row.
		IConstraints cons = pLayout.getConstraints(pComponent);
		
		assertSame(pLayout.getColumnLeftAnchor(pColumn), cons.getLeftAnchor(), "column of " + pComponent);
		assertSame(pLayout.getRowTopAnchor(pRow), cons.getTopAnchor(), "row of " + pComponent);
	}
	
	/**
	 * Generates the form of a customer table with two fields a row.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testGenerateForm() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		Object[] result = new Object[1];
		
		// invokeAndWait blocks until the lambda ends, so result[0] is set before the assertions
		// read it.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				UIFactoryManager.getFactoryInstance(SwingFactory.class);
				
				MemDataBook book = new MemDataBook();
				book.setName("customers");
				
				for (String column : new String[] {"NAME", "CITY", "ZIP"})
				{
					ColumnDefinition cd = new ColumnDefinition(column);
					// NAME becomes Name, CITY City and ZIP Zip; these are the label texts checked
					// later.
					cd.setLabel(column.charAt(0) + column.substring(1).toLowerCase());
					cd.getDataType().setCellEditor(new UITextCellEditor(UITextCellEditor.TEXT_PLAIN_SINGLELINE));
					book.getRowDefinition().addColumnDefinition(cd);
				}
				
				ColumnDefinition note = new ColumnDefinition("NOTE");
				note.setLabel("Note");
				// The multi-line cell editor is what gives NOTE a row of its own in the checked
				// layout.
				note.getDataType().setCellEditor(new UITextCellEditor(UITextCellEditor.TEXT_PLAIN_MULTILINE));
				book.getRowDefinition().addColumnDefinition(note);
				book.open();
				
				Map<String, Object> properties = new HashMap<String, Object>();
				// The key is the book's name followed by .editors, and the array gives the columns
				// in the order they are laid out.
				properties.put("customers.editors", new String[] {"NAME", "CITY", "ZIP", "NOTE"});
				
				FormUIGenerator generator = new FormUIGenerator(new Wizard(new WizardManager(null)));
				
				result[0] = generator.generateForm("Customers", book, 2, false, false, 0, false, properties);
			}
			catch (Throwable th)
			{
				// Wrapped because the Runnable can't throw checked exceptions; invokeAndWait
				// rethrows it inside an InvocationTargetException, which fails the test.
				throw new RuntimeException(th);
			}
		});
		
		// the form panel is wrapped into a border layout panel
		UIPanel wrapper = (UIPanel)result[0];
		assertEquals(1, wrapper.getComponentCount());
		
		UIPanel form = (UIPanel)wrapper.getComponent(0);
		UIFormLayout layout = (UIFormLayout)form.getLayout();
		
		// Four columns with a label and an editor each give 8 components, added in label, editor
		// pairs in column order.
		assertEquals(8, form.getComponentCount());
		
		String[] labels = {"Name", "City", "Zip", "Note"};
		// Each field spans two layout columns, label then editor. With two fields a row, Name sits
		// at column 0 row 0 and City at column 2 row 0. Zip wraps to column 0 row 1, and Note,
		// being multi-line, starts row 2 alone.
		int[][] cells = {{0, 0}, {2, 0}, {0, 1}, {0, 2}};
		
		for (int i = 0; i < labels.length; i++)
		{
			ILabel label = (ILabel)form.getComponent(i * 2);
			UIEditor editor = (UIEditor)form.getComponent(i * 2 + 1);
			
			assertEquals(labels[i], label.getText());
			assertEquals(labels[i].toUpperCase(), editor.getColumnName());
			
			assertCell(layout, label, cells[i][0], cells[i][1]);
			assertCell(layout, editor, cells[i][0] + 1, cells[i][1]);
		}
		
		// the multi-line editor stretches to the right edge
		IConstraints noteCons = layout.getConstraints(form.getComponent(7));
		// The right anchor of column -1 is taken as the form's right edge here.
		assertSame(layout.getColumnRightAnchor(-1), noteCons.getRightAnchor());
		assertEquals(0, ((ILabel)form.getComponent(6)).getVerticalAlignment(), "label of a wide editor aligns to the top");
	}
	
}	// FormUIGeneratorTest
