package com.obnodor.apps.components;

import com.obnodor.apps.components.event.ValidationHandler;

import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.control.IEditor;

/**
 * An <code>IValidator</code> checks the value of a column of a data row, and optionally the values
 * of additional columns. A {@link ValidationResult} collects the messages of invalid validators.
 */
public interface IValidator extends IEditorControl
{
	/**
	 * Gets the editor of the validated column, if it is known.
	 *
	 * @return the editor or <code>null</code>
	 */
	public IEditor getEditor();

	/**
	 * Validates the value and gets whether it is valid.
	 *
	 * @return <code>true</code> if valid
	 */
	public boolean isValid();

	/**
	 * Gets the message of the last validation.
	 *
	 * @return the message or <code>null</code> if the value is valid
	 */
	public String getErrorMessage();

	/**
	 * Validates the value.
	 */
	public void validate();

	/**
	 * Gets the event that is called after every validation.
	 *
	 * @return the event
	 */
	public ValidationHandler eventAfterValidate();

	/**
	 * Gets the additional columns, whose changes validate too.
	 *
	 * @return the columns
	 */
	public String[] getAdditionalColumnNames();

	/**
	 * Sets the additional columns, whose changes validate too.
	 *
	 * @param pColumnNames the columns
	 */
	public void setAdditionalColumnNames(String[] pColumnNames);

	/**
	 * Gets whether every value change validates.
	 *
	 * @return <code>true</code> if changes validate
	 */
	public boolean isAutoValidate();

	/**
	 * Sets whether every value change validates.
	 *
	 * @param pAutoValidate <code>true</code> if changes validate
	 */
	public void setAutoValidate(boolean pAutoValidate);

	/**
	 * Gets whether the validator is hidden until the first validation.
	 *
	 * @return <code>true</code> if hidden until the first validation
	 */
	public boolean isHiddenUntilFirstValidate();

	/**
	 * Sets whether the validator is hidden until the first validation.
	 *
	 * @param pHidden <code>true</code> to hide until the first validation
	 */
	public void setHiddenUntilFirstValidate(boolean pHidden);
}
