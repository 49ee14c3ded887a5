/*
 * A button that writes all pending changes of its data book through saveAllRows. It is enabled
 * only for an open book that has changes, unless alwaysEnabled turns it on whenever the book is
 * open.
 */
package com.obnodor.apps.components.web;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>SaveButton</code> saves all changed rows of its data book. It is enabled while the data
 * book has changes, or always if set so.
 */
public class SaveButton extends AbstractTableControlButton
{
	/** Whether the button is enabled without changes too. */
	private boolean alwaysEnabled = false;

	/**
	 * Creates a new instance of <code>SaveButton</code>.
	 */
	public SaveButton()
	{
		super("Save", UIImage.getImage("SAVE_SMALL"));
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

			// Even with alwaysEnabled, a missing or closed book disables the button. For example,
			// an open book with no changes and alwaysEnabled false gives a disabled button.
			setEnabledIntern(book != null && book.isOpen() && (alwaysEnabled || book.hasChanges()));
		}
		catch (Exception e)
		{
			setEnabledIntern(false);
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Saves all rows of the data book.
	 *
	 * @param pActionEvent the action event
	 * @throws Exception if saving fails
	 */
	@Override
	public void doButtonAction(UIActionEvent pActionEvent) throws Exception
	{
		IDataBook book = getDataBook();

		if (book == null)
		{
			throw new Exception("There is no data book bound to this button!");
		}

		// Saves every changed row, not only the selected one; a failure propagates to the caller.
		book.saveAllRows();
	}

	/**
	 * Gets whether the button is enabled without changes too.
	 *
	 * @return <code>true</code> if always enabled
	 */
	public boolean isAlwaysEnabled()
	{
		return alwaysEnabled;
	}

	/**
	 * Sets whether the button is enabled without changes too.
	 *
	 * @param pAlwaysEnabled <code>true</code> if always enabled
	 */
	public void setAlwaysEnabled(boolean pAlwaysEnabled)
	{
		alwaysEnabled = pAlwaysEnabled;

		// The enabled state is worked out again right away, so the new setting shows without
		// waiting for another update.
		updateState();
	}
}
