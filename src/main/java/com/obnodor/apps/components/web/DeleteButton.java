/*
 * A toolbar button that removes the data book's selected row. updateState enables it only when a
 * bound, open book has a selected row and allows deletion, and doButtonAction checks the selection
 * again before calling delete.
 */
package com.obnodor.apps.components.web;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>DeleteButton</code> deletes the selected row of its data book.
 */
public class DeleteButton extends AbstractTableControlButton
{
	/**
	 * Creates a new instance of <code>DeleteButton</code>.
	 */
	public DeleteButton()
	{
		super("Delete", UIImage.getImage("REMOVE_SMALL"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateState()
	{
		try
		{
			IDataBook book = getDataBook();

			// The checks short-circuit in order, so isOpen and getSelectedRow are asked only once
			// the book is known to be non-null.
			setEnabledIntern(book != null && book.isOpen() && book.getSelectedRow() >= 0 && book.isDeleteAllowed());
		}
		catch (Exception e)
		{
			// The button is disabled before the exception is reported, so a failed check never
			// leaves it clickable.
			setEnabledIntern(false);
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Deletes the selected row.
	 *
	 * @param pActionEvent the action event
	 * @throws Exception if the delete fails
	 */
	@Override
	public void doButtonAction(UIActionEvent pActionEvent) throws Exception
	{
		IDataBook book = getDataBook();

		if (book == null)
		{
			throw new Exception("There is no data book bound to this button!");
		}

		// A negative index means no row is selected; then the click does nothing instead of
		// failing.
		if (book.getSelectedRow() >= 0)
		{
			book.delete();
		}
	}
}
