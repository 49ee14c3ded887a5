package jvx.rad.model.ui;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;

/**
 * A control that edits one column of a data row.
 */
public interface IEditorControl extends IControl
{
	/**
	 * Gets the edited data row.
	 * 
	 * @return the data row
	 */
	public IDataRow getDataRow();

	/**
	 * Sets the edited data row.
	 * 
	 * @param pDataRow the data row
	 * @throws ModelException if the control can not bind to the row
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException;

	/**
	 * Gets the edited column name.
	 * 
	 * @return the column name
	 */
	public String getColumnName();

	/**
	 * Sets the edited column name.
	 * 
	 * @param pColumnName the column name
	 * @throws ModelException if the column does not exist
	 */
	public void setColumnName(String pColumnName) throws ModelException;

}	// IEditorControl
