package jvx.rad.model.ui;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;

/**
 * The live editor of one cell, created by an {@link ICellEditor} for a data row and a column.
 */
public interface ICellEditorHandler
{
	/**
	 * Gets the cell editor that created this handler.
	 * 
	 * @return the cell editor
	 */
	public ICellEditor getCellEditor();

	/**
	 * Gets the listener that is told about editing.
	 * 
	 * @return the listener
	 */
	public ICellEditorListener getCellEditorListener();

	/**
	 * Gets the edited data row.
	 * 
	 * @return the data row
	 */
	public IDataRow getDataRow();

	/**
	 * Gets the edited column name.
	 * 
	 * @return the column name
	 */
	public String getColumnName();

	/**
	 * Gets the editor component (a UI resource).
	 * 
	 * @return the component
	 */
	public Object getCellEditorComponent();

	/**
	 * Shows the current value of the cell.
	 * 
	 * @throws ModelException if the value can not be read
	 */
	public void notifyRepaint() throws ModelException;

	/**
	 * Writes the edited value into the data row.
	 * 
	 * @throws ModelException if the value can not be written
	 */
	public void saveEditing() throws ModelException;

	/**
	 * Drops the edited value.
	 * 
	 * @throws ModelException if the value can not be read again
	 */
	public void cancelEditing() throws ModelException;

	/**
	 * Releases the editor component.
	 */
	public void uninstallEditor();

}	// ICellEditorHandler
