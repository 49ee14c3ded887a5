package jvx.rad.model.ui;

import jvx.rad.model.ModelException;

/**
 * Gets told by a cell editor handler when the editing of a cell starts and completes.
 */
public interface ICellEditorListener
{
	/** Completion by the enter key. */
	public static final String ENTER_KEY = "ENTER_KEY";
	/** Completion by leaving the editor. */
	public static final String FOCUS_LOST = "FOCUS_LOST";
	/** Completion by escape. */
	public static final String ESCAPE_KEY = "ESCAPE_KEY";

	/**
	 * Tells that editing started.
	 */
	public void editingStarted();

	/**
	 * Tells that editing completed.
	 * 
	 * @param pCompleteType how editing completed, e.g. {@link #ENTER_KEY}
	 * @throws ModelException if the edited value can not be stored
	 */
	public void editingComplete(String pCompleteType) throws ModelException;

}	// ICellEditorListener
