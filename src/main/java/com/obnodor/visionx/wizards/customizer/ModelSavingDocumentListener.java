package com.obnodor.visionx.wizards.customizer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * Listener that's notified of any changes in the action source text and updates the model.
 */
class ModelSavingDocumentListener implements DocumentListener
{
	/** The page owning the source editor. */
	final EditActionsPage page;
	
	/**
	 * Creates a new listener for the given page.
	 * 
	 * @param page the page owning the source editor.
	 */
	ModelSavingDocumentListener(EditActionsPage page)
	{
		this.page = page;
	}

	/** {@inheritDoc} */
	public void removeUpdate(DocumentEvent aDocumentEvent)
	{
		try
		{
			// Every kind of document change commits the editor at once, so the model always holds
			// the current text.
			page.sourceEditor.saveEditing(true);
		}
		catch (ModelException mex)
		{
			// Errors are shown to the user instead of being thrown, since the DocumentListener
			// methods cannot throw checked exceptions.
			ExceptionHandler.show(mex);
		}
	}

	/** {@inheritDoc} */
	public void insertUpdate(DocumentEvent aDocumentEvent)
	{
		try
		{
			page.sourceEditor.saveEditing(true);
		}
		catch (ModelException mex)
		{
			ExceptionHandler.show(mex);
		}
	}

	/** {@inheritDoc} */
	public void changedUpdate(DocumentEvent aDocumentEvent)
	{
		try
		{
			page.sourceEditor.saveEditing(true);
		}
		catch (ModelException mex)
		{
			ExceptionHandler.show(mex);
		}
	}
}
