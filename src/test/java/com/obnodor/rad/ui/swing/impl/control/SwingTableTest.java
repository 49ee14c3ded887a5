/*
 * Checks that a UITable over an in-memory book draws every cell of a row the cell formatter marks
 * with the formatter's background, including the Boolean cell. The table is built in one
 * invokeAndWait call and its renderers are prepared in a second. Because the event queue is first
 * in, first out, events posted during the first call are handled before the colors are read.
 * Results leave the lambdas through one-element arrays.
 */
package com.obnodor.rad.ui.swing.impl.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UITable;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests the Swing table of the generic UI: its cells take the cell formatter's format.
 */
public class SwingTableTest
{
	/**
	 * A Boolean cell of a row that the cell formatter highlights is drawn with the formatter's background, as the
	 * other cells of the row.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testBooleanCellFormat() throws Exception
	{
		JTable[] jtable = new JTable[1];
		Color[] backgrounds = new Color[2];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				// Done before the UITable is created, whose resource is then cast to JVxTable.
				UIFactoryManager.getFactoryInstance(SwingFactory.class);

				MemDataBook book = new MemDataBook();
				book.setName("tasks");
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("DONE", new BooleanDataType()));
				book.open();

				for (String name : new String[] {"Write", "Test"})
				{
					book.insert(false);
					book.setValue("NAME", name);
					book.setValue("DONE", Boolean.TRUE);
				}

				// Both rows are stored with DONE true, so the Boolean column has a value in each
				// row.
				book.saveAllRows();
				book.setSelectedRow(0);

				UITable table = new UITable(book);
				// Only row index 1, the second row "Test", gets a format with this color; every
				// other row gets null.
				table.setCellFormatter((pBook, pPage, pRow, pColumn, pRowIndex, pColumnIndex) -> pRowIndex == 1 ? new UICellFormat(new UIColor(255, 200, 0)) : null);

				// Kept for the second invokeAndWait, which prepares the renderers of this JTable.
				jtable[0] = ((JVxTable)table.getResource()).getJTable();
			}
			catch (Throwable th)
			{
				// A Runnable cannot throw checked exceptions; invokeAndWait reports this one as an
				// InvocationTargetException, which fails the test.
				throw new RuntimeException(th);
			}
		});

		// the table shows the book's columns
		SwingUtilities.invokeAndWait(() ->
		{
			// Column 0 is the NAME string cell and column 1 the DONE Boolean cell, both in row 1,
			// the row the formatter highlights.
			for (int i = 0; i < 2; i++)
			{
				// read at once: the renderer draws the cells with shared components
				backgrounds[i] = jtable[0].prepareRenderer(jtable[0].getCellRenderer(1, i), 1, i).getBackground();
			}
		});

		// The string cell and the Boolean cell must both carry the formatter's color.
		assertEquals(new Color(255, 200, 0), backgrounds[0]);
		assertEquals(new Color(255, 200, 0), backgrounds[1]);
	}
}
