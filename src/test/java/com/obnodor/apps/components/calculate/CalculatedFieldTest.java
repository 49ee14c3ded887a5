package com.obnodor.apps.components.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;

/**
 * Tests that a {@link CalculatedField} on a screen shows the formula's result over the column of
 * all rows of its data book, and follows the changes of the book.
 */
public class CalculatedFieldTest
{
	/**
	 * Uses the Swing factory; skipped without a display.
	 */
	@BeforeAll
	public static void setUpFactory()
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");

		UIFactoryManager.getFactoryInstance(SwingFactory.class);
	}

	/**
	 * The sum starts at the start value and skips empty values; after an insert, a delete and a
	 * restore the next repaint of the field shows the new sum.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testSumFollowsBook() throws Throwable
	{
		Throwable[] failure = new Throwable[1];

		// as on a screen, the book and the field are used on the UI thread, where the field recalculates later
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				sumFollowsBook();
			}
			catch (Throwable th)
			{
				failure[0] = th;
			}
		});

		if (failure[0] != null)
		{
			throw failure[0];
		}
	}

	/**
	 * The steps of {@link #testSumFollowsBook()}, run on the UI thread.
	 *
	 * @throws Exception if the test fails
	 */
	private void sumFollowsBook() throws Exception
	{
		RowDefinition rowdef = new RowDefinition();
		rowdef.addColumnDefinition(new ColumnDefinition("AMOUNT", new BigDecimalDataType()));

		MemDataBook book = new MemDataBook(rowdef);
		book.setName("amounts");
		book.open();

		for (Object value : new Object[] {BigDecimal.valueOf(2), null, BigDecimal.valueOf(3)})
		{
			book.insert(false);
			book.setValue("AMOUNT", value);
		}

		book.saveAllRows();

		CalculatedField field = new CalculatedField(book, "AMOUNT");
		field.setStartValue(BigDecimal.TEN);
		field.setFormula(new SumFormula());

		assertEquals(0, BigDecimal.valueOf(15).compareTo(field.getValue()));

		book.insert(false);
		book.setValue("AMOUNT", BigDecimal.valueOf(5));
		book.saveSelectedRow();

		book.setSelectedRow(0);
		book.delete();

		// the repaint of the book's controls recalculates
		field.cancelEditing();

		assertEquals(0, BigDecimal.valueOf(18).compareTo(field.getValue()));

		book.setValue("AMOUNT", BigDecimal.valueOf(100));
		field.cancelEditing();

		assertEquals(0, BigDecimal.valueOf(118).compareTo(field.getValue()));

		book.restoreSelectedRow();
		field.cancelEditing();

		assertEquals(0, BigDecimal.valueOf(18).compareTo(field.getValue()));
	}
}	// CalculatedFieldTest
