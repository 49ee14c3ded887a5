/*
 * Builds an in-memory book of three names with cities, then drives FilterEditor instances against
 * it and checks the row count after each value change. One editor is bound to NAME and one is set
 * only through setDataRow; the filters of the same book are combined with AND. A third test checks
 * that an ActionGroup keeps exactly one of its toggle buttons selected. All tests need a display,
 * since they use the Swing factory.
 */
package com.obnodor.apps.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests that a {@link FilterEditor} filters its data book by the typed text, and that an
 * {@link ActionGroup} keeps one button selected.
 */
public class FilterEditorTest
{
	/**
	 * Uses the Swing factory; skipped without a display.
	 */
	@BeforeAll
	public static void setUpFactory()
	{
		// An assumption failing in @BeforeAll skips every test of the class on a headless machine
		// instead of failing it.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");

		// The Swing factory instance must exist before the editors and toggle buttons below are
		// constructed.
		UIFactoryManager.getFactoryInstance(SwingFactory.class);
	}

	/**
	 * Creates an open book with the names Alpha, Beta and Alphabet.
	 *
	 * @return the book
	 * @throws Exception if the book can't be created
	 */
	private static MemDataBook createBook() throws Exception
	{
		RowDefinition rowdef = new RowDefinition();
		rowdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rowdef.addColumnDefinition(new ColumnDefinition("CITY", new StringDataType()));

		MemDataBook book = new MemDataBook(rowdef);
		book.setName("names");
		book.open();

		// Test data: "alp" matches Alpha and Alphabet in NAME, and "linz" matches only Alphabet's
		// city.
		String[][] values = {{"Alpha", "Vienna"}, {"Beta", "Graz"}, {"Alphabet", "Linz"}};

		for (String[] row : values)
		{
			book.insert(false);
			book.setValues(new String[] {"NAME", "CITY"}, row);
		}

		// The rows are saved before filtering, so the editors filter stored rows rather than
		// pending inserts.
		book.saveAllRows();

		return book;
	}

	/**
	 * A column filter finds the rows containing the text (ignoring case), a second filter editor of
	 * the same book is combined with AND, and an empty value shows all rows again.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFilterByTypedText() throws Exception
	{
		MemDataBook book = createBook();

		FilterEditor feName = new FilterEditor(book, "NAME");
		// This editor has no column and gets its book through setDataRow.
		FilterEditor feFullText = new FilterEditor();
		feFullText.setDataRow(book);

		feName.setValue("alp");
		// "alp" matches Alpha and Alphabet regardless of case, giving 2 of 3 rows.
		assertEquals(2, book.getRowCount());

		feFullText.setValue("linz");
		// The "linz" filter is combined with "alp": Alpha (Vienna) drops out and only Alphabet
		// (Linz) stays.
		assertEquals(1, book.getRowCount());
		assertEquals("Alphabet", book.getDataRow(0).getValue("NAME"));

		// Clearing the NAME filter alone leaves "linz" in force, which is still one row.
		feName.setValue(null);
		feFullText.setAllValues(null);
		// setAllValues clears without filtering; applying the filter of the book shows all rows
		assertEquals(1, book.getRowCount());

		// The static applyFilter recomputes the book's filter from all its editors; both are empty
		// now, so all three rows come back.
		FilterEditor.applyFilter(book);
		assertEquals(3, book.getRowCount());
	}

	/**
	 * A full-text filter editor whose value is mandatory shows no row while it is empty, also when
	 * another filter editor of the book has a value; with a value it filters.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMandatoryFullTextWithoutValue() throws Exception
	{
		MemDataBook book = createBook();

		FilterEditor feName = new FilterEditor(book, "NAME");
		FilterEditor feFullText = new FilterEditor();
		feFullText.setDataRow(book);
		// A mandatory full-text search with no value filters out every row.
		feFullText.setSearchMandatory(true);

		feName.setValue("alp");
		// The empty mandatory editor yields 0 rows even though "alp" alone would match two.
		assertEquals(0, book.getRowCount());

		feFullText.setValue("linz");
		// With a value the mandatory editor filters normally: "linz" AND "alp" leaves Alphabet.
		assertEquals(1, book.getRowCount());
		assertEquals("Alphabet", book.getDataRow(0).getValue("NAME"));
	}

	/**
	 * Selecting a button of an action group deselects the others.
	 */
	@Test
	public void testActionGroupSelection()
	{
		UIToggleButton first = new UIToggleButton();
		UIToggleButton second = new UIToggleButton();

		// Buttons are indexed in constructor order: first is 0, second is 1.
		ActionGroup group = new ActionGroup(first, second);

		group.setSelectedIndex(1);

		assertSame(second, group.getSelectedButton());
		assertEquals(1, group.getSelectedIndex());
		// Selecting index 1 also cleared the first button's selection.
		assertEquals(false, first.isSelected());
		assertEquals(true, second.isSelected());

		group.setSelectedButton(first);

		// Selecting by button reverses the state: index 0 now, and the second button is cleared.
		assertEquals(0, group.getSelectedIndex());
		assertEquals(false, second.isSelected());
	}
}
