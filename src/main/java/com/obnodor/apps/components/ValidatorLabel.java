package com.obnodor.apps.components;

import com.obnodor.apps.components.event.ValidationHandler;
import com.obnodor.util.type.StringUtil;

import java.beans.Beans;
import java.util.ArrayList;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataBookListener;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IColor;
import jvx.rad.ui.Style;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;

/**
 * The class <code>ValidatorLabel</code> shows the validation error of a data row, a column or an editor.
 */
public class ValidatorLabel extends UIComponent<ILabel> implements IDataRowListener, IDataBookListener, IValidator, IEditor
{
	
	/** color for text (red) */
	private static final IColor COLOR_RED = new UIColor(220, 0, 0);
	
	private transient UILabel label;
	
	/** The data row. */
	private transient IDataRow dataRow = null;
	
	private transient IEditor editor = null;

	/** The exception for validation error. */
	private transient Throwable validationException = null;

	/** Manual error message. */
	private transient String sManualErrorMessage = null;
	
	/** Handler for the event "Validate". */
	private transient ValidationHandler eventValidate = null;

	/** Handler for the event "After validate". */
	private transient ValidationHandler eventAfterValidate = null;
	
	/** the column name. */
	private transient String columnName = null;
	
	/** the additional columns to listen to. */
	private transient String[] additionalColumnNames = null;
	
	/** the component visible state. */
	private transient boolean bVisible;
	
	/** autovalidate */
	private transient boolean autoValidate = true;
	
	private transient boolean hiddenUntilFirstValidate = true;
	private transient boolean ignoreEvent = false;
	private transient boolean saveEditingControls = true;
	
	private transient Boolean required = null;
	private transient String requiredMessage = null;
	
	private transient String regularExpression = null;
	private transient String regularExpressionMessage = null;
	
	private transient boolean designMode = Beans.isDesignTime();

	/**
	 * Creates a new empty All Validation Label or forIValidator.
	 * 
	 * @param pLabel the label of {@link jvx.rad.genui.component.UILabel} to be used to show the error message
	 */
	private ValidatorLabel(UILabel pLabel)
	{
		super(pLabel);
		label = pLabel;
		
		setStyle(new Style("validator-label"));
		setForeground(COLOR_RED);
		
		// The caller's visibility is kept apart from the shown state, because validate and
		// resetVisible hide and show the label through super.setVisible.
		bVisible = super.isVisible();
		
		if (designMode)
		{
			installListeners();
		}
	}

	/**
	 * Creates a new empty All Validation Label
	 */
	public ValidatorLabel()
	{
		this(new UILabel());
	}
	
	/**
	 * Creates an empty Column Validation Label bound to a column of a data row
	 * 
	 * @param pDataSource The data row
	 * @param pColumnName The column name
	 * @throws ModelException if a model error occurs
	 */
	public ValidatorLabel(IDataRow pDataSource, String pColumnName) throws ModelException
	{
		this();
		
		setDataRow(pDataSource);
		setColumnName(pColumnName);
	}
	
	public ValidatorLabel(IEditor pEditor) throws ModelException
	{
		this();
		
		setEditor(pEditor);
	}
	
	/**
	 * Sets the data row.
	 * 
	 * @param pDataRow The data row
	 * @throws ModelException if a model error occurs
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		// Listeners are removed before the binding changes because uninstallListeners finds them
		// through the current data row; reinstalling afterwards binds to the new one.
		if (isNotified() && (isAutoValidate() || designMode))
		{
			uninstallListeners();
		}
		
		dataRow = pDataRow;
		
		if (isNotified() && (isAutoValidate() || designMode))
		{
			installListeners();
		}
	}
	
	/**
	 * Gets the data row.
	 * 
	 * @return The data row
	 */
	public IDataRow getDataRow()
	{
		// A set editor takes precedence: data row and column name then come from the editor and
		// the own fields are ignored.
		return editor == null ? dataRow : editor.getDataRow();
	}
	
	/**
	 * Sets the column name.
	 * 
	 * @param pColumnName The column name, if {@code null} then every change of a value in {@code pDataRow} will be validated via the event {@code validate}
	 * @throws ModelException if a model error occurs
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		if (isNotified() && (isAutoValidate() || designMode))
		{
			uninstallListeners();
		}
		
		columnName = pColumnName;

		if (isNotified() && (isAutoValidate() || designMode))
		{
			installListeners();
		}
	}
	
	/**
	 * Gets the column name.
	 * 
	 * @return The column name
	 */
	public String getColumnName()
	{
		return editor == null ? columnName : editor.getColumnName();
	}
	
	public IEditor getEditor()
	{
		return editor;
	}
	
	public void setEditor(IEditor pEditor)
	{
		if (isNotified() && (isAutoValidate() || designMode))
		{
			uninstallListeners();
		}
		
		editor = pEditor;

		if (isNotified() && (isAutoValidate() || designMode))
		{
			installListeners();
		}
	}
	
	/**
	 * Checks if the value is valid.
	 * 
	 * @return {@code true} if OK, otherwise {@code false}
	 */
	public boolean isValid()
	{
		validate();
		
		return validationException == null;
	}
	
	/**
	 * Gets the error message.
	 * 
	 * @return The error message
	 */
	public String getErrorMessage()
	{
		if (validationException == null)
		{
			return null;
		}
		else
		{
			return validationException.getMessage();
		}
	}
	
	/**
	 * Gets the handler for the event "Validate". The event will called before the validation, i.e. {@link #isValid()} is called. If
	 * a custom validation message is desired, then an {@link Exception} should be thrown.
	 * 
	 * @return The handler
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
	 * Gets the handler for the event "After validate". The event will called after the validation.
	 * 
	 * @return The handler
	 */
	public ValidationHandler eventAfterValidate()
	{
		if (eventAfterValidate == null)
		{
			eventAfterValidate = new ValidationHandler();
		}
		
		return eventAfterValidate;
	}
	
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}
	
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}
	
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}
	
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
	
	@Override
	protected String createComponentName()
	{
		// If a column name is defined, the name is created based on the defined column name.
		String sColName = getColumnName();
		if (!StringUtil.isEmpty(sColName))
		{
			// create name prefix
			String name = createComponentNamePrefix();
	
			IDataRow row = getDataRow();
			if (row instanceof IDataBook)
			{
				IDataBook dataBook = (IDataBook)row;
				// The name holds the data book name and the column name, so labels for equal
				// columns of different books get different names.
				name += "_" + dataBook.getName();
			}
			
			name += "_" + sColName;
			
			// increment name if exists
			name = incrementNameIfExists(name, getExistingNames(), false);
			
			return name;
		}
		else
		{
			return super.createComponentName();
		}
	}
	
	@Override
	public void addNotify()
	{
		super.addNotify();
		
		if (isAutoValidate() || designMode)
		{
			installListeners();
		}
		
		resetVisible();
	}
	
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		
		if (isAutoValidate() || designMode)
		{
			uninstallListeners();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);
		
		if (pEnabled)
		{
			if (isNotified() && isAutoValidate())
			{
				validate();
			
				resetVisible();
			}
		}
		else
		{
			// Disabling clears the error and hides the label without changing the stored
			// visibility, so enabling again restores it.
			validationException = null;
			super.setVisible(false);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// Stores the wanted visibility; the shown state can still be forced off by validation or
		// hiddenUntilFirstValidate.
		bVisible = pVisible;
		
		super.setVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isVisible()
	{
		return bVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void valuesChanged(DataRowEvent pDataRowEvent) throws ModelException 
	{
		if (!ignoreEvent)
		{
			// With no column name every value change revalidates; otherwise only the column itself
			// or one of the additional columns does.
			boolean bChanged = getColumnName() == null || pDataRowEvent.isChangedColumnName(getColumnName()); 
			
			if (!bChanged && additionalColumnNames != null)
			{
				for (int i = 0; i < additionalColumnNames.length && !bChanged; i++)
				{
					bChanged = pDataRowEvent.isChangedColumnName(additionalColumnNames[i]);
				}
			}
			
			if (bChanged)
			{
				// Cleared so validate skips saveEditingControls while this value change is being
				// dispatched; the finally block restores it even if validation throws.
				saveEditingControls = false;
				
				try
				{
					validate();
				}
				finally
				{
					saveEditingControls = true;
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dataBookChanged(DataBookEvent pDataBookEvent) throws ModelException 
	{
		if (!ignoreEvent)
		{
			saveEditingControls = false;
			
			try
			{
				// A row selection or restore drops any manual message, so it never carries over to
				// another row.
				sManualErrorMessage = null;
				
				// After a row change of the bound book, or while the label is hidden, visibility
				// is reset later instead of validating, so a freshly selected row shows no error
				// before the user edits it.
				if (hiddenUntilFirstValidate && (getDataRow() == pDataBookEvent.getChangedDataBook() || !super.isVisible()))
				{
					invokeLater(this, "resetVisible");
				}
				else
				{
					validate();
				}
			}
			finally
			{
				saveEditingControls = true;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint() 
	{
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException 
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing() 
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSavingImmediate()
	{
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellEditor(ICellEditor pCellEditor) throws ModelException
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return false;
	}

	/**
	 * Gets the manual error message.
	 * <p>
	 * The manual error message will be displayed on the ValidatorLabel if the method is called.
	 * </p>
	 * 
	 * @return the manually set error message or {@code null} if no message is set
	 * @see #setManualErrorMessage(String)
	 */
	public String getManualErrorMessage()
	{
		return sManualErrorMessage;
	}

	/**
	 * Sets a manual error message.
	 * <p>
	 * The manual error message will be displayed on the ValidatorLabel.
	 * Use {@code null} to hide the warning label.
	 * </p>
	 * 
	 * @param pManualErrorMessage the manual error message to display
	 * @see #getManualErrorMessage()
	 */
	public void setManualErrorMessage(String pManualErrorMessage)
	{
		sManualErrorMessage = pManualErrorMessage;
		
		validate();
	}
	
	/**
	 * @param pRequired the required to set
	 */
	public void setRequired(Boolean pRequired)
	{
		required = pRequired;
	}
	
	/**
	 * @return the required
	 */
	public Boolean isRequired()
	{
		return required;
	}
	
	/**
	 * @param pRequiredMessage the requiredMessage to set
	 */
	public void setRequiredMessage(String pRequiredMessage)
	{
		requiredMessage = pRequiredMessage;
	}
	
	/**
	 * @return the requiredMessage
	 */
	public String getRequiredMessage()
	{
		return requiredMessage;
	}
	
	/**
	 * @param pRegularExpression the regularExpression to set
	 */
	public void setRegularExpression(String pRegularExpression)
	{
		regularExpression = pRegularExpression;
	}
	
	/**
	 * @return the regularExpression
	 */
	public String getRegularExpression()
	{
		return regularExpression;
	}
	
	/**
	 * Sets the regular expression message.
	 * 
	 * @param pRegularExpressionMessage The regular expression message
	 */
	public void setRegularExpressionMessage(String pRegularExpressionMessage)
	{
		regularExpressionMessage = pRegularExpressionMessage;
	}
	
	/**
	 * Gets the regular expression message.
	 * 
	 * @return The regular expression message
	 */
	public String getRegularExpressionMessage()
	{
		return regularExpressionMessage;
	}
	
	private void setErrorOnEditor(boolean pError)
	{
		ArrayList<IEditor> editors = new ArrayList<IEditor>();
		
		if (editor != null)
		{
			editors.add(editor);
		}
		else
		{
			IDataRow dr = getDataRow();
			String col = getColumnName();
			if (dr != null && col != null)
			{
				for (IControl control : dr.getControls())
				{
					// Filter editors and other validators bound to the same column get no error
					// style; only regular editors of this row and column do.
					if (control instanceof IEditor && !(control instanceof FilterEditor) && !(control instanceof IValidator))
					{
						IEditor edit = (IEditor)control;
						// Compared by identity, so editors bound to another row object with the
						// same column name are left untouched.
						if (edit.getDataRow() == dr && col.equals(edit.getColumnName()))
						{
							editors.add((IEditor)control);
						}
					}
				}
			}
		}
		
		for (IEditor edit : editors)
		{
			if (pError)
			{
				Style.addStyleNames(edit, "error");
			}
			else
			{
				Style.removeStyleNames(edit, "error");
			}
		}
	}
	
	private void installListeners()
	{
		IDataRow dr = getDataRow();

		// In design mode no listeners are added; the label instead shows a fixed description of
		// its binding as its error text so it is visible in the designer.
		if (designMode)
		{
			String name = null;
			
			if (dr != null)
			{
				name = "Validate: ";
				
				if (getColumnName() == null)
				{
					name += "All columns";
				}
				else
				{
					try
					{
						name += dr.getRowDefinition().getColumnDefinition(getColumnName()).getLabel();
					}
					catch (Exception ex)
					{
						name += getColumnName();
					}
					
					if (additionalColumnNames != null)
					{
						for (String col : additionalColumnNames)
						{
							try
							{
								name += ", " + dr.getRowDefinition().getColumnDefinition(col).getLabel();
							}
							catch (Exception ex)
							{
								name += ", " + col;
							}
						}
					}
				}
			}
			else
			{
				name = "Validator not bound!";
			}
			
			validationException = new Exception(name);
			
			label.setText(getErrorMessage());
			super.setVisible(true);
			
			setErrorOnEditor(false);
		}
		else
		{
			if (dr != null)
			{
				dr.eventValuesChanged().addListener(this);
				
				if (dr instanceof IDataBook)
				{
					IDataBook db = (IDataBook)dr;
					db.eventAfterRowSelected().addListener(this);
					db.eventAfterRestore().addListener(this);
					
					// Detail books are listened to as well, so a selection or restore in a detail
					// also revalidates this label.
					for (IDataBook ddb : db.getDetailDataBooks())
					{
						ddb.eventAfterRowSelected().addListener(this);
						ddb.eventAfterRestore().addListener(this);
					}
				}
				
				// Validates right away so the label matches the current row as soon as it is
				// bound.
				validate();
			}
		}
	}
	
	private void uninstallListeners()
	{
		IDataRow dr = getDataRow();

		if (dr != null)
		{
			dr.eventValuesChanged().removeListener(this);
			
			if (dr instanceof IDataBook)
			{
				IDataBook db = (IDataBook)dr;
				db.eventAfterRowSelected().removeListener(this);
				db.eventAfterRestore().removeListener(this);

				for (IDataBook ddb : db.getDetailDataBooks())
				{
					ddb.eventAfterRowSelected().removeListener(this);
					ddb.eventAfterRestore().removeListener(this);
				}
			}
		}
	}
	
	/**
	 * Sets additional columns (e.g. compare columns) that should trigger a revalidation on value change.
	 * 
	 * @param pColumnNames the column names to trigger a revalidation (the name of a column in the row). Use {@code null} for none
	 */
	public void setAdditionalColumnNames(String[] pColumnNames)
	{
		if (isNotified() && (isAutoValidate() || designMode))
		{
			uninstallListeners();
		}
		
		additionalColumnNames = pColumnNames;
		
		if (isNotified() && (isAutoValidate() || designMode))
		{
			installListeners();
		}
	}
	
	/**
	 * Gets the additional columns to trigger a revalidation (e.g. compare columns).
	 * 
	 * @return the column names to trigger a revalidation (the name of a column in the row)
	 */
	public String[] getAdditionalColumnNames()
	{
		return additionalColumnNames;
	}
	
	/**
	 * Checks if the validator automatically starts a validation on value/data book changes.
	 * 
	 * @return {@code true} if the validator realizes automatically a validation, {@code false} if not
	 */
	public boolean isAutoValidate()
	{
		return autoValidate;
	}
	
	/**
	 * Sets if the validator automatically start a validation on value/data book changes.
	 * 
	 * @param pAutoValidate the automatic validation state
	 */
	public void setAutoValidate(boolean pAutoValidate)
	{
		// Only a real change reinstalls or removes listeners, so repeated calls cannot add this
		// listener twice.
		if (autoValidate != pAutoValidate)
		{
			autoValidate = pAutoValidate;
	
			if (isNotified())
			{
				if (autoValidate || designMode)
				{
					installListeners();
				}
				else
				{
					uninstallListeners();
				}
			}
		}
	}

	/**
	 * Gets if the validation label is hidden until the first validation.
	 * 
	 * @return {@code true} if hidden until first validation, otherwise {@code false}
	 */
	public boolean isHiddenUntilFirstValidate()
	{
		return hiddenUntilFirstValidate;
	}
	
	/**
	 * Sets if the validation label is hidden until the first validation.
	 * 
	 * @param pHiddenUntilFirstValidate {@code true} if the label is hidden until the first validation, {@code false} if not
	 */
	public void setHiddenUntilFirstValidate(boolean pHiddenUntilFirstValidate)
	{
		hiddenUntilFirstValidate = pHiddenUntilFirstValidate;
		
		if (isNotified())
		{
			resetVisible();
		}
	}
	
	public void resetVisible()
	{
		if (!designMode)
		{
			// ignore listener events while the visibility is reset
			ignoreEvent = true;
			
			// Hidden while hiddenUntilFirstValidate is true, even if the caller made the label
			// visible; validate() later decides visibility from isVisible() alone.
			boolean visible = isVisible() && !hiddenUntilFirstValidate;
			
			super.setVisible(visible);
			if (!visible)
			{
				setErrorOnEditor(false);
			}
			
			// Visibility is set again later because events queued before this call may have shown
			// the label; the later pass also clears ignoreEvent.
			invokeLater(new Runnable()
			{
				public void run()
				{
					boolean visible = isVisible() && !hiddenUntilFirstValidate;
					
					ValidatorLabel.super.setVisible(visible);
					if (!visible)
					{
						setErrorOnEditor(false);
					}

					ignoreEvent = false;
				}
			});
		}
	}
	
	public Object getValue() throws ModelException
	{
		IDataRow dr = getDataRow();
		String cn = getColumnName();
		
		if (dr != null && cn != null)
		{
			return dr.getValue(cn);
		}
		else
		{
			return null;
		}
	}
	
	public Object[] getAdditionalValues() throws ModelException
	{
		if (additionalColumnNames == null)
		{
			return null;
		}
		else
		{
			IDataRow dr = getDataRow();
			
			if (dr != null)
			{
				return dr.getValues(additionalColumnNames);
			}
			else
			{
				return null;
			}
		}
	}
	
	private boolean isDataRowSelected(IDataRow pDataRow)
	{
		// rows that are no data books count as selected
		try
		{
			// A row that is not a data book always counts as selected; a data book counts only
			// with a selected row index of 0 or more, and a model failure counts as unselected.
			return 	!(pDataRow instanceof IDataBook) ||
					((IDataBook)pDataRow).getSelectedRow() >= 0;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
	
	public void validate()
	{
		IDataRow dr = getDataRow();
		
		// Validation runs only while enabled and either a manual message is set or the row counts
		// as selected; otherwise the error is cleared and the label hidden, so a data book with no
		// selected row never shows an error unless a manual message forces one.
		if (isEnabled() && (sManualErrorMessage != null || isDataRowSelected(dr)))
		{
			validationException = null;
			setErrorOnEditor(false);
			
			try
			{
				String col = getColumnName();
				
				// Event-driven validation clears saveEditingControls first, so saving the editing
				// controls is skipped while the row is already notifying; only direct calls to
				// validate push pending editor input into the row.
				if (saveEditingControls && dr != null)
				{
					dr.saveEditingControls();
				}
				
				if (eventValidate != null)
				{
					eventValidate.dispatchEvent(new Object[]{this});
				}
				
				if (sManualErrorMessage != null)
				{
					// A manual error message wins over the required and regular expression checks;
					// it is thrown after the Validate event, so a handler that sets a message also
					// ends up shown.
					throw new Exception(sManualErrorMessage);
				}
				else if (dr != null && col != null)
				{
					boolean requiredFailed = false;
					ColumnDefinition columnDefinition = dr.getRowDefinition().getColumnDefinition(col);
					String value = dr.getValueAsString(col);
					
					// With no explicit required flag, the column definition decides: a
					// non-nullable column with a null string value fails. An explicit false
					// disables the check even for non-nullable columns.
					if (required == null)
					{
						if (!columnDefinition.isNullable() && value == null)
						{
							requiredFailed = true;
						}
					}
					else if (required && value == null)
					{
						requiredFailed = true;
					}

					if (requiredFailed)
					{
						if (requiredMessage == null)
						{
							throw new Exception(columnDefinition.getLabel() + " is required.");
						}
						else
						{
							throw new Exception(requiredMessage);
						}
					}
					
					// A null value is never matched against the expression; an empty optional
					// field passes here and is caught only by the required check. The whole string
					// must match, as with String.matches.
					if (regularExpression != null && value != null)
					{
						if (!value.matches(regularExpression))
						{
							// With no regularExpressionMessage set, the exception carries a null
							// message, so getErrorMessage returns null and the label text is empty
							// while the error state still applies.
							throw new Exception(regularExpressionMessage);
						}
					}
				}
			}
			catch (Throwable pValidationException)
			{
				validationException = pValidationException;
			}
			
			label.setText(getErrorMessage());
			// The label shows only when the caller's visibility flag is set and an error exists,
			// so an error never overrides an explicit setVisible(false) and a valid value always
			// hides the label.
			super.setVisible(isVisible() && validationException != null);
			setErrorOnEditor(validationException != null);
		}
		else
		{
			// If the Databook has no selected row and the manual error is not set -> set the error message to null
			validationException = null;
			
			super.setVisible(false);
			
			setErrorOnEditor(false);
		}
		
		// The After validate event fires on both branches while enabled; its failures go to
		// error() and never change validationException.
		if (isEnabled())
		{
			try
			{
				if (eventAfterValidate != null)
				{
					eventAfterValidate.dispatchEvent(new Object[]{this});
				}
			}
			catch (Throwable ex)
			{
				error(ex);
			}
		}
	}
}	// ValidatorLabel
