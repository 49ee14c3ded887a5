/*
 * Tests a CalculatedField bound to in-memory books with BigDecimal columns. Each test runs its
 * steps inside SwingUtilities.invokeAndWait, stores any Throwable in a one-element array and
 * rethrows it on the test thread, so assertion failures on the UI thread still fail the test. Sums
 * are compared with compareTo, so 15 and 15.00 count as equal.
 */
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
		// Skips every test of the class on a headless machine, where invokeAndWait and the Swing
		// factory are unusable.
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
		// The Runnable given to invokeAndWait cannot throw checked exceptions, so a failure is
		// carried out through this array.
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

		// The failure is rethrown on the test thread; without this, an assertion error on the UI
		// thread would go unreported.
		if (failure[0] != null)
		{
			throw failure[0];
		}
	}

	/**
	 * A field that shows its sum follows a new data book and a new column at once.
	 *
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testNewBookAndColumn() throws Throwable
	{
		Throwable[] failure = new Throwable[1];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				// The first book holds amount 2 and tax 1; the second holds amount 7 and tax 3.
				MemDataBook first = createAmounts("first", 2, 1);
				MemDataBook second = createAmounts("second", 7, 3);

				CalculatedField field = new CalculatedField(first, "AMOUNT");
				field.setFormula(new SumFormula());

				// compareTo ignores scale, so the check passes whether the sum is 2 or 2.00.
				assertEquals(0, BigDecimal.valueOf(2).compareTo(field.getValue()));

				// Replacing the book recalculates at once: the sum of AMOUNT in the second book is
				// 7.
				field.setDataRow(second);

				assertEquals(0, BigDecimal.valueOf(7).compareTo(field.getValue()));

				// Changing the column on the same book gives the TAX sum of the second book, 3.
				field.setColumnName("TAX");

				assertEquals(0, BigDecimal.valueOf(3).compareTo(field.getValue()));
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
	 * A computed double such as 0.1 + 0.2 is shown as 0.3.
	 *
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testComputedDouble() throws Throwable
	{
		Throwable[] failure = new Throwable[1];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				CalculatedField field = new CalculatedField();
				// As a double 0.1 + 0.2 is 0.30000000000000004; the field is expected to give
				// exactly 0.3.
				field.setValue(0.1 + 0.2);

				// BigDecimal.equals also compares scale, so the value must be 0.3 with scale 1,
				// not 0.30.
				assertEquals(new BigDecimal("0.3"), field.getValue());

				field.setValue(0.1 + 0.7);

				// 0.1 + 0.7 as a double is 0.7999999999999999 and must come back as 0.8.
				assertEquals(new BigDecimal("0.8"), field.getValue());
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
	 * Creates an open book with one row of an amount and a tax.
	 *
	 * @param pName the name of the book
	 * @param pAmount the amount
	 * @param pTax the tax
	 * @return the book
	 * @throws Exception if the book can't be created
	 */
	private static MemDataBook createAmounts(String pName, int pAmount, int pTax) throws Exception
	{
		RowDefinition rowdef = new RowDefinition();
		rowdef.addColumnDefinition(new ColumnDefinition("AMOUNT", new BigDecimalDataType()));
		rowdef.addColumnDefinition(new ColumnDefinition("TAX", new BigDecimalDataType()));

		MemDataBook book = new MemDataBook(rowdef);
		book.setName(pName);
		book.open();
		book.insert(false);
		book.setValues(new String[] {"AMOUNT", "TAX"}, new Object[] {BigDecimal.valueOf(pAmount), BigDecimal.valueOf(pTax)});
		book.saveAllRows();

		return book;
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

		// The null row checks that an empty value is skipped in the sum, not counted as zero or
		// raising an error.
		for (Object value : new Object[] {BigDecimal.valueOf(2), null, BigDecimal.valueOf(3)})
		{
			book.insert(false);
			book.setValue("AMOUNT", value);
		}

		book.saveAllRows();

		CalculatedField field = new CalculatedField(book, "AMOUNT");
		// The start value 10 is the base that the column values are added to.
		field.setStartValue(BigDecimal.TEN);
		field.setFormula(new SumFormula());

		// 10 + 2 + 3 = 15; the empty row adds nothing.
		assertEquals(0, BigDecimal.valueOf(15).compareTo(field.getValue()));

		book.insert(false);
		book.setValue("AMOUNT", BigDecimal.valueOf(5));
		// The book now holds 2, empty, 3 and 5.
		book.saveSelectedRow();

		book.setSelectedRow(0);
		// Deleting row 0 removes the 2, leaving empty, 3 and 5.
		book.delete();

		// the repaint of the book's controls recalculates
		field.cancelEditing();

		// 10 + 3 + 5 = 18 after the delete.
		assertEquals(0, BigDecimal.valueOf(18).compareTo(field.getValue()));

		// After the delete the selection is on the former second row, the empty one, so 100 goes
		// there: 10 + 100 + 3 + 5 = 118.
		book.setValue("AMOUNT", BigDecimal.valueOf(100));
		field.cancelEditing();

		assertEquals(0, BigDecimal.valueOf(118).compareTo(field.getValue()));

		// Restoring drops the unsaved 100, so the row is empty again and the sum returns to 18.
		book.restoreSelectedRow();
		field.cancelEditing();

		assertEquals(0, BigDecimal.valueOf(18).compareTo(field.getValue()));
	}
}	// CalculatedFieldTest
