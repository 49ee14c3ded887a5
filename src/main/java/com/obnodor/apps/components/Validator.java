/*
 * Shows as an icon whether one column of a data row holds a valid value, with the error message as
 * tool tip. setDataRow subscribes doValuesChanged to the row's value changes. doValuesChanged
 * calls validate when the main column or one of the additional columns changed and auto validation
 * is on. validate runs the mandatory check, then the eventValidate listeners, keeps the first
 * exception as validationError, swaps image and tool tip, shows the icon and finally notifies
 * eventAfterValidate. Attaching a new row resets validated and, if requested, hides the icon until
 * the next validate.
 */
package com.obnodor.apps.components;

import java.util.Arrays;

import com.obnodor.apps.components.event.ValidationHandler;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.EventHandler;

/**
 * A <code>Validator</code> is an icon that shows whether the value of a column is valid: a value
 * is invalid if it is missing in a mandatory (not nullable) column, or if a listener of
 * {@link #eventValidate()} throws an exception (its message is the error message).
 */
public class Validator extends UIIcon implements IValidator
{
	/** The default image of a valid value. */
	private static IImage defaultCheckedImage = UIImage.getImage("CHECK_SMALL");

	/** The default image of an invalid value. */
	private static IImage defaultUncheckedImage = UIImage.getImage("CHECK_NO_SMALL");

	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** The editor of the column. */
	private transient IEditor editor;

	/** The additional columns. */
	private String[] additionalColumnNames;

	/** The validate event. */
	private transient ValidationHandler eventValidate;

	/** The after validate event. */
	private transient ValidationHandler eventAfterValidate;

	/** The error of the last validation. */
	private transient Throwable validationError;

	/** Whether value changes validate. */
	private boolean autoValidate = true;

	/** Whether the validator is hidden until the first validation. */
	private boolean hiddenUntilFirstValidate = false;

	/** Whether it was validated. */
	private transient boolean validated = false;

	/**
	 * Creates a new instance of <code>Validator</code>.
	 */
	public Validator()
	{
		super();

		// Before the first validation the icon shows the valid image.
		setImage(defaultCheckedImage);
	}

	/**
	 * Creates a new instance of <code>Validator</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 * @throws ModelException if the data row can't be used
	 */
	public Validator(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		this();

		// The row is set before the column; setting the row also resets the visibility state.
		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	/**
	 * Sets the default image of an invalid value.
	 *
	 * @param pImage the image
	 */
	public static void setDefaultUncheckedImage(IImage pImage)
	{
		// The default images are static and shared by all validators; a change shows only at each
		// one's next validate.
		defaultUncheckedImage = pImage;
	}

	/**
	 * Gets the default image of an invalid value.
	 *
	 * @return the image
	 */
	public static IImage getDefaultUncheckedImage()
	{
		return defaultUncheckedImage;
	}

	/**
	 * Sets the default image of a valid value.
	 *
	 * @param pImage the image
	 */
	public static void setDefaultCheckedImage(IImage pImage)
	{
		defaultCheckedImage = pImage;
	}

	/**
	 * Gets the default image of a valid value.
	 *
	 * @return the image
	 */
	public static IImage getDefaultCheckedImage()
	{
		return defaultCheckedImage;
	}

	/**
	 * Validates after a change of the column or an additional column, if auto validation is on.
	 *
	 * @param pEvent the value change
	 */
	public void doValuesChanged(DataRowEvent pEvent)
	{
		if (!autoValidate)
		{
			return;
		}

		// The additional columns are checked only when the main column did not change, and any one
		// of them is enough to validate.
		boolean bRelevant = columnName != null && pEvent.isChangedColumnName(columnName);

		if (!bRelevant && additionalColumnNames != null)
		{
			for (String sColumn : additionalColumnNames)
			{
				bRelevant |= pEvent.isChangedColumnName(sColumn);
			}
		}

		if (bRelevant)
		{
			validate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void validate()
	{
		// The old error is cleared first so a passing validation leaves no stale message.
		validationError = null;

		try
		{
			if (dataRow != null && columnName != null)
			{
				ColumnDefinition coldef = dataRow.getRowDefinition().getColumnDefinition(columnName);

				// A null value in a non-nullable column fails before any listener runs; the
				// message uses the label, or the default label if none is set, as in "'Name' is
				// required!".
				if (!coldef.isNullable() && dataRow.getValue(columnName) == null)
				{
					throw new ModelException("'" + (coldef.getLabel() != null ? coldef.getLabel() : coldef.getDefaultLabel()) + "' is required!");
				}
			}

			// The listeners also run without a row or column, so they can validate on their own
			// terms.
			if (eventValidate != null)
			{
				eventValidate.dispatchEvent(this);
			}
		}
		catch (Throwable th)
		{
			// The exception, passed through EventHandler.getWrappedExceptionAllowSilent, is what
			// getErrorMessage later reads.
			validationError = EventHandler.getWrappedExceptionAllowSilent(th);
		}

		// validated is set whether the value passed or failed.
		validated = true;

		setImage(validationError == null ? defaultCheckedImage : defaultUncheckedImage);
		setToolTipText(getErrorMessage());
		// super.setVisible is used so the icon is shown even if it was hidden until the first
		// validation.
		super.setVisible(true);

		if (eventAfterValidate != null)
		{
			try
			{
				eventAfterValidate.dispatchEvent(this);
			}
			catch (Throwable th)
			{
				// Errors from after-validate listeners are only logged and do not change the
				// result.
				debug(th);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValid()
	{
		// Each call validates again, so it also updates the icon and fires both events.
		validate();

		return validationError == null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getErrorMessage()
	{
		return validationError == null ? null : validationError.getMessage();
	}

	/**
	 * Gets the event that is called to validate. A listener throws an exception for an invalid
	 * value.
	 *
	 * @return the event
	 */
	public ValidationHandler eventValidate()
	{
		if (eventValidate == null)
		{
			eventValidate = new ValidationHandler();
		}

		return eventValidate;
	}

	/**
	 * {@inheritDoc}
	 */
	public ValidationHandler eventAfterValidate()
	{
		if (eventAfterValidate == null)
		{
			eventAfterValidate = new ValidationHandler();
		}

		return eventAfterValidate;
	}

	/**
	 * {@inheritDoc}
	 */
	public IEditor getEditor()
	{
		return editor;
	}

	/**
	 * Sets the editor of the validated column; its data row and column are validated.
	 *
	 * @param pEditor the editor
	 * @throws ModelException if the data row can't be used
	 */
	public void setEditor(IEditor pEditor) throws ModelException
	{
		editor = pEditor;

		// A null editor keeps the current row and column.
		if (pEditor != null)
		{
			setDataRow(pEditor.getDataRow());
			setColumnName(pEditor.getColumnName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		if (dataRow != null)
		{
			// The listener is removed by the same method name it was added with; renaming
			// doValuesChanged breaks both.
			dataRow.eventValuesChanged().removeListener(this, "doValuesChanged");
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
		}

		updateVisibility();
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
	public void setColumnName(String pColumnName) throws ModelException
	{
		// Changing the column does not validate again or reset the visibility.
		columnName = pColumnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getAdditionalColumnNames()
	{
		return additionalColumnNames;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAdditionalColumnNames(String[] pColumnNames)
	{
		// The array is copied so later changes by the caller do not alter which columns trigger
		// validation.
		additionalColumnNames = pColumnNames == null ? null : Arrays.copyOf(pColumnNames, pColumnNames.length);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoValidate()
	{
		return autoValidate;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoValidate(boolean pAutoValidate)
	{
		autoValidate = pAutoValidate;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHiddenUntilFirstValidate()
	{
		return hiddenUntilFirstValidate;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHiddenUntilFirstValidate(boolean pHidden)
	{
		hiddenUntilFirstValidate = pHidden;

		updateVisibility();
	}

	/**
	 * Hides the validator until the first validation, if set so.
	 */
	private void updateVisibility()
	{
		// Attaching a row or changing the hidden setting starts over: the icon counts as not
		// validated and is hidden only if so configured.
		validated = false;

		super.setVisible(!hiddenUntilFirstValidate);
	}

	/**
	 * Gets whether the value was validated since the data row was set.
	 *
	 * @return <code>true</code> if validated
	 */
	public boolean isValidated()
	{
		return validated;
	}

	/**
	 * The validator shows the validation only, so there is nothing to repaint without validation.
	 */
	public void notifyRepaint()
	{
		// Only a validator that has already shown a result validates again, so one hidden until
		// first validation stays hidden.
		if (validated && autoValidate)
		{
			validate();
		}
	}

	/**
	 * The validator holds no edited value, so there is nothing to save.
	 */
	public void saveEditing()
	{
		// the validator has no pending input
	}

	/**
	 * The validator holds no edited value, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// the validator has no pending input
	}
}
