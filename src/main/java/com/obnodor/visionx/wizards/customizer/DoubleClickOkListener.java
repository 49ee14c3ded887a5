package com.obnodor.visionx.wizards.customizer;

import com.obnodor.rad.application.Dialog;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Action;

import jvx.rad.model.IDataBook;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;

/**
 * Listener that triggers dialog ok when the user double clicks a action.
 * 
 */
class DoubleClickOkListener implements IMouseClickedListener
{
	/**
	 * Back reference to the data book.
	 */
	private final IDataBook dataBook;

	/**
	 * Back reference to the dialog.
	 */
	private final Dialog dialog;
	
	/**
	 * Back reference to the {@link Action}.
	 */
	private final Action action;

	/**
	 * Creates a new {@link DoubleClickOkListener}.
	 * 
	 * @param action Back reference to the {@link Action}.
	 * @param dataBook Back reference to the {@link IDataBook}.
	 * @param dialog Back reference to the {@link Dialog}.
	 */
	DoubleClickOkListener(Action action, IDataBook dataBook, Dialog dialog)
	{
		this.action = action;
		this.dataBook = dataBook;
		this.dialog = dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(UIMouseEvent e) throws Throwable
	{
		// Only a double click counts, and only when a row is selected, so a double click on empty
		// space or with no selection never closes the dialog with nothing chosen.
		if (e.getClickCount() == 2 && dataBook.getSelectedRow() >= 0)
		{
			dialog.doOk();
		}
	}
}
