/*
 * A button registered as a control of a data book. Its enabled state combines the user's setting
 * with a state derived from the book. After setDataBook, both the book's notifyRepaint calls and
 * every finished action run updateState, which subclasses implement by calling setEnabledIntern.
 * Clicks reach doAction, which runs doButtonAction and passes any exception to ExceptionHandler.
 */
package com.obnodor.apps.components.web;

import jvx.rad.genui.component.UIButton;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * An <code>AbstractTableControlButton</code> is a button that acts on a data book. It is a control
 * of its data book, so its state is updated whenever the data book changes.
 */
public abstract class AbstractTableControlButton extends UIButton implements ITableControl
{
	//****************************************************************
	// Members
	//****************************************************************

	/** The data book. */
	private transient IDataBook dataBook;

	/** The enabled state set by the user. */
	private boolean enabledByUser = true;

	/** The enabled state that follows the data book. */
	private boolean enabledIntern = true;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>AbstractTableControlButton</code>.
	 *
	 * @param pText the text
	 * @param pImage the image or <code>null</code>
	 */
	protected AbstractTableControlButton(String pText, IImage pImage)
	{
		super(pText);

		if (pImage != null)
		{
			setImage(pImage);
		}

		// Clicks are routed by method name to doAction, which wraps the subclass action.
		eventAction().addListener(this, "doAction");

		// The button starts disabled until updateState enables it for a data book.
		setEnabledIntern(false);
	}

	//****************************************************************
	// Abstract methods
	//****************************************************************

	/**
	 * Updates the enabled state of the button from the state of the data book.
	 */
	protected abstract void updateState();

	/**
	 * Performs the action of the button.
	 *
	 * @param pActionEvent the action event
	 * @throws Exception if the action fails
	 */
	public abstract void doButtonAction(UIActionEvent pActionEvent) throws Exception;

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// The old book is left first, so it stops notifying this button.
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			dataBook.addControl(this);
		}

		// This runs even when the new book is null, so updateState must cope with a missing book.
		updateState();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		updateState();
	}

	/**
	 * A button holds no edited value, so there is nothing to save.
	 *
	 * @throws ModelException never
	 */
	public void saveEditing() throws ModelException
	{
		// a button has no pending input
	}

	/**
	 * A button holds no edited value, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a button has no pending input
	}

	//****************************************************************
	// Overwritten methods
	//****************************************************************

	/**
	 * Sets whether the user enables the button. The button is only enabled if the data book allows
	 * the action too.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		enabledByUser = pEnabled;

		// The user's flag alone cannot enable the button while the book's state keeps it disabled.
		super.setEnabled(enabledByUser && enabledIntern);
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Sets the enabled state that follows the data book, without changing the user's setting.
	 *
	 * @param pEnabled <code>true</code> if the data book allows the action
	 */
	protected void setEnabledIntern(boolean pEnabled)
	{
		enabledIntern = pEnabled;

		// enabledByUser is left as it is, so a user's disable survives later state updates.
		super.setEnabled(enabledByUser && enabledIntern);
	}

	/**
	 * Performs the action and shows its errors.
	 *
	 * @param pActionEvent the action event
	 */
	public void doAction(UIActionEvent pActionEvent)
	{
		try
		{
			doButtonAction(pActionEvent);
		}
		catch (Exception e)
		{
			// Errors go to the handler instead of reaching the code that fired the event.
			ExceptionHandler.raise(e);
		}
		finally
		{
			// Because this is in finally, the state is refreshed after a failure too, since the
			// action may already have changed the book.
			updateState();
		}
	}
}
