package com.obnodor.rad.ui.swing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.ext.JVxTable;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests that a screen of generic UI components (form layout with a label, an editor, a table and a button
 * with an action handler) is realised by the {@link SwingFactory} as Swing components that lay out and react.
 */
public class GenuiScreenTest
{
	/**
	 * Builds the screen, checks the Swing components and their layout, and clicks the button, which selects
	 * another row that the editor and the table then show.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testGenuiScreen() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		Object[] result = new Object[8];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				UIFactoryManager.getFactoryInstance(SwingFactory.class);

				MemDataBook book = new MemDataBook();
				book.setName("persons");
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
				book.open();

				book.insert(false);
				book.setValue("ID", BigDecimal.valueOf(1));
				book.setValue("NAME", "Anna");
				book.insert(false);
				book.setValue("ID", BigDecimal.valueOf(2));
				book.setValue("NAME", "Bert");
				book.saveAllRows();
				book.setSelectedRow(0);

				UIFormLayout layout = new UIFormLayout();
				UIPanel panel = new UIPanel(layout);

				UILabel label = new UILabel("Name");
				UIEditor editor = new UIEditor(book, "NAME");
				UITable table = new UITable(book);
				UIButton button = new UIButton("Next");
				button.eventAction().addListener(pEvent -> book.setSelectedRow(1));

				panel.add(label, layout.getConstraints(0, 0));
				panel.add(editor, layout.getConstraints(1, 0, -1, 0));
				panel.add(table, layout.getConstraints(0, 1, -1, -2));
				panel.add(button, layout.getConstraints(-1, -1));

				JFrame frame = new JFrame();
				frame.getContentPane().add((Component)panel.getResource());
				frame.setSize(500, 400);
				frame.setVisible(true);
				frame.validate();

				result[0] = label.getResource();
				result[1] = editor.getResource();
				result[2] = table.getResource();
				result[3] = button.getResource();
				result[4] = frame;
				result[5] = book;
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});

		JLabel label = (JLabel)result[0];
		JVxEditor editor = (JVxEditor)result[1];
		JVxTable table = (JVxTable)result[2];
		JVxButton button = (JVxButton)result[3];
		JFrame frame = (JFrame)result[4];
		MemDataBook book = (MemDataBook)result[5];

		try
		{
			SwingUtilities.invokeAndWait(() -> { });

			Rectangle labelBounds = label.getBounds();
			Rectangle editorBounds = editor.getBounds();
			Rectangle tableBounds = table.getBounds();
			Rectangle buttonBounds = button.getBounds();

			// the form layout places the components by their anchors
			assertEquals(labelBounds.x + labelBounds.width + 5, editorBounds.x);
			assertEquals(label.getParent().getWidth() - 10, editorBounds.x + editorBounds.width);
			assertTrue(tableBounds.y >= editorBounds.y + editorBounds.height);
			// a text editor is wider than its text where the layout does not stretch it
			assertTrue(editor.getPreferredSize().width > 100, editor.getPreferredSize().width + " px");
			assertEquals(buttonBounds.y - 5, tableBounds.y + tableBounds.height);
			assertEquals(label.getParent().getHeight() - 10, buttonBounds.y + buttonBounds.height);

			// the editor and the table show the selected row
			assertEquals("Anna", ((JTextComponent)editor.getCellEditorHandler().getCellEditorComponent()).getText());
			assertEquals(2, table.getJTable().getRowCount());
			assertEquals(0, table.getJTable().getSelectedRow());

			// the button's action handler selects the next row, which the controls then show
			SwingUtilities.invokeAndWait(() -> ((AbstractButton)button).doClick(0));
			SwingUtilities.invokeAndWait(() -> { });

			assertEquals(1, book.getSelectedRow());
			assertEquals("Bert", ((JTextComponent)editor.getCellEditorHandler().getCellEditorComponent()).getText());
			assertEquals(1, table.getJTable().getSelectedRow());

			// a value typed into the editor and confirmed with enter goes into the data book and the table
			SwingUtilities.invokeAndWait(() ->
			{
				javax.swing.JTextField field = (javax.swing.JTextField)editor.getCellEditorHandler().getCellEditorComponent();

				field.setText("Berta");
				field.postActionEvent();
			});
			SwingUtilities.invokeAndWait(() -> { });

			assertEquals("Berta", book.getValue("NAME"));
			assertEquals("Berta", table.getJTable().getValueAt(1, 0));
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
