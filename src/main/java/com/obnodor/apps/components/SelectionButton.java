/*
 * Shows the current value of a linked column as button text and lets the user pick a new value. A
 * click looks up the column's link reference and fetches the referenced data book. It fills a
 * popup menu with one item per row, whose action command is the row index. Choosing an item writes
 * the referenced row's values into all local link columns. updateState keeps the text in line with
 * the row and enables the button only when the column has a link.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>SelectionButton</code> selects the value of a linked column: it shows the current value,
 * and a click offers the rows of the linked data book in a menu. The chosen row sets all link
 * columns.
 */
public class SelectionButton extends AbstractButtonControl implements IEditorControl
{
	/** The column. */
	private String columnName;

	/** The menu. */
	private transient UIPopupMenu menu = new UIPopupMenu();

	/**
	 * Creates a new instance of <code>SelectionButton</code>.
	 */
	public SelectionButton()
	{
		super();

		eventAction().addListener(this, "doShowSelection");

		init();
	}

	/**
	 * Gets the link reference of the column.
	 *
	 * @return the reference or <code>null</code>
	 * @throws ModelException if the column does not exist
	 */
	private ReferenceDefinition getLinkReference() throws ModelException
	{
		IDataRow row = getDataRow();

		// With no row or no column there is no reference, and the button stays disabled and shows
		// nothing.
		if (row == null || columnName == null)
		{
			return null;
		}

		ICellEditor editor = row.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();

		// Only a linked cell editor has a reference. Any other editor gives null.
		return editor instanceof ILinkedCellEditor ? ((ILinkedCellEditor)editor).getLinkReference() : null;
	}

	/**
	 * Shows the rows of the linked data book.
	 *
	 * @throws Throwable if the rows can't be read
	 */
	public void doShowSelection() throws Throwable
	{
		ReferenceDefinition ref = getLinkReference();

		// A column without a link opens no menu.
		if (ref == null)
		{
			return;
		}

		IDataBook book = ref.getReferencedDataBook();
		// Menu texts come from the referenced column that this column maps to.
		String sReferenced = ref.getReferencedColumnName(columnName);

		// The menu is rebuilt on every click, so it reflects the book's current rows.
		menu.removeAll();

		// All rows are fetched first, so the menu lists every row of the referenced book.
		book.fetchAll();

		for (int i = 0, cnt = book.getRowCount(); i < cnt; i++)
		{
			UIMenuItem item = new UIMenuItem(book.getDataRow(i).getValueAsString(sReferenced));
			// The row index is stored as text, and doSelect parses it back. It indexes the book's
			// rows as they were when the menu was shown.
			item.setActionCommand(Integer.toString(i));
			item.eventAction().addListener(this, "doSelect");

			menu.add(item);
		}

		// The menu opens at the button's height, just below it. It opens at the top when the size
		// is unknown.
		menu.show(this, 0, getSize() != null ? getSize().getHeight() : 0);
	}

	/**
	 * Sets the link columns from the chosen row.
	 *
	 * @param pEvent the action event with the row index as action command
	 */
	public void doSelect(UIActionEvent pEvent)
	{
		try
		{
			ReferenceDefinition ref = getLinkReference();
			IDataRow chosen = ref.getReferencedDataBook().getDataRow(Integer.parseInt(pEvent.getActionCommand()));

			// The local link columns are filled from the referenced columns in the same order, all
			// in one call.
			getDataRow().setValues(ref.getColumnNames(), chosen.getValues(ref.getReferencedColumnNames()));
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Shows the value of the column and enables the button for a linked column.
	 */
	@Override
	protected void updateState()
	{
		try
		{
			IDataRow row = getDataRow();

			setText(row == null || columnName == null ? null : row.getValueAsString(columnName));
			// The button is enabled only for a column with a link reference. A lookup error
			// disables it below.
			setEnabledIntern(getLinkReference() != null);
		}
		catch (ModelException me)
		{
			setEnabledIntern(false);
			debug(me);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;

		// A new column updates the text and the enabled state at once.
		updateStateSync();
	}
}
