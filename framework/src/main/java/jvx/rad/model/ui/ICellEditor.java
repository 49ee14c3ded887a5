package jvx.rad.model.ui;

import jvx.rad.model.IDataRow;

/**
 * The editor kind of a data type: creates a live editor (handler) for one cell.
 */
public interface ICellEditor
{
	/**
	 * Creates the editor of one cell.
	 * 
	 * @param pCellEditorListener the listener told about editing, or <code>null</code>
	 * @param pDataRow the edited data row
	 * @param pColumnName the edited column name
	 * @return the cell editor handler
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName);

}	// ICellEditor
