package jvx.rad.model;

import jvx.rad.model.event.DataRowHandler;
import jvx.rad.model.ui.IControl;

/**
 * A row of values described by a row definition. Value changes are told to the listeners and the registered controls.
 */
public interface IDataRow
{
	/**
	 * Gets the row definition.
	 * 
	 * @return the row definition
	 */
	public IRowDefinition getRowDefinition();

	/**
	 * Gets the value of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the value
	 * @throws ModelException if the column does not exist
	 */
	public Object getValue(String pColumnName) throws ModelException;

	/**
	 * Gets the value of the column at a position of the row definition.
	 * 
	 * @param pColumnIndex the column index
	 * @return the value
	 * @throws ModelException if the value can not be read
	 */
	public Object getValue(int pColumnIndex) throws ModelException;

	/**
	 * Gets the value of a column as text (converted by the column's data type).
	 * 
	 * @param pColumnName the column name
	 * @return the text, or <code>null</code>
	 * @throws ModelException if the column does not exist
	 */
	public String getValueAsString(String pColumnName) throws ModelException;

	/**
	 * Sets the value of a column; the value is converted to the column's data type.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 * @throws ModelException if the column does not exist or the value does not fit
	 */
	public void setValue(String pColumnName, Object pValue) throws ModelException;

	/**
	 * Sets the value of a column and the values of the columns linked with it (by the link reference of its cell
	 * editor): they are taken from the referenced row with that value.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 * @throws ModelException if the values can not be set
	 */
	public void setValueAndRelated(String pColumnName, Object pValue) throws ModelException;

	/**
	 * Gets the values of columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the values
	 * @throws ModelException if a column does not exist
	 */
	public Object[] getValues(String... pColumnNames) throws ModelException;

	/**
	 * Gets the values of columns as texts.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the texts
	 * @throws ModelException if a column does not exist
	 */
	public String[] getValuesAsString(String... pColumnNames) throws ModelException;

	/**
	 * Sets the values of columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @param pValues the values; missing values are null
	 * @throws ModelException if a column does not exist or a value does not fit
	 */
	public void setValues(String[] pColumnNames, Object[] pValues) throws ModelException;

	/**
	 * Sets values the way an editor does (the values a user entered, e.g. sent by a client).
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @param pValues the values; missing values are null
	 * @throws ModelException if a column does not exist or a value does not fit
	 */
	public void setEditorValues(String[] pColumnNames, Object[] pValues) throws ModelException;

	/**
	 * Gets whether the values of columns equal those of another row.
	 * 
	 * @param pDataRow the other row
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return <code>true</code> if all values are equal
	 */
	public boolean equals(IDataRow pDataRow, String[] pColumnNames);

	/**
	 * Creates a detached copy of this row with some columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the copy
	 * @throws ModelException if a column does not exist
	 */
	public IDataRow createDataRow(String[] pColumnNames) throws ModelException;

	/**
	 * Creates a detached row with some columns of this row's definition and no values.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the empty row
	 * @throws ModelException if a column does not exist
	 */
	public IDataRow createEmptyDataRow(String[] pColumnNames) throws ModelException;

	/**
	 * Gets the handler of value changes.
	 * 
	 * @return the handler
	 */
	public DataRowHandler eventValuesChanged();

	/**
	 * Gets the handler of value changes of one column.
	 * 
	 * @param pColumnName the column name
	 * @return the handler
	 */
	public DataRowHandler eventValuesChanged(String pColumnName);

	/**
	 * Registers a control.
	 * 
	 * @param pControl the control
	 */
	public void addControl(IControl pControl);

	/**
	 * Removes a control.
	 * 
	 * @param pControl the control
	 */
	public void removeControl(IControl pControl);

	/**
	 * Gets the registered controls.
	 * 
	 * @return the controls
	 */
	public IControl[] getControls();

	/**
	 * Tells every registered control to repaint.
	 */
	public void notifyRepaintControls();

	/**
	 * Tells every registered control to write its pending edit.
	 * 
	 * @throws ModelException if a control fails
	 */
	public void saveEditingControls() throws ModelException;

	/**
	 * Tells every registered control to drop its pending edit.
	 */
	public void cancelEditingControls();

}	// IDataRow
