/*
 * Ties one cell editor to one column of one data row on the server, and returns the row, column,
 * listener and editor to whoever asks. Edited values reach the data row without passing through
 * the handler, so the repaint, save and cancel callbacks have no work to do. Only uninstallEditor
 * changes state after construction.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;

/**
 * The handler of a web cell editor for a column of a data row. The client edits the value and sends it to
 * the data row, so the handler holds no editing state: saving has nothing to store and cancelling has
 * nothing to throw away. The handler is its own editor component.
 */
public class WebCellEditorHandler implements ICellEditorHandler
{
	/** the cell editor. */
	private final ICellEditor cellEditor;
	
	/** the listener. */
	private ICellEditorListener listener;
	
	/** the data row. */
	private IDataRow dataRow;
	
	/** the column name. */
	private String columnName;
	
	/**
	 * Creates a new instance of <code>WebCellEditorHandler</code>.
	 * 
	 * @param pCellEditor the cell editor
	 * @param pListener the listener
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 */
	public WebCellEditorHandler(ICellEditor pCellEditor, ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
	{
		// The arguments are stored without checks, so a null row, listener or column name comes
		// back unchanged from the matching getter.
		cellEditor = pCellEditor;
		listener = pListener;
		dataRow = pDataRow;
		columnName = pColumnName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditorListener getCellEditorListener()
	{
		return listener;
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
	public String getColumnName()
	{
		return columnName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getCellEditorComponent()
	{
		// Callers that cast or compare the component get this handler object, not a separate
		// widget.
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// the client shows the values of the data row, which it gets from the data responses
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the client sets edited values directly in the data row; nothing is pending on the server
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the client discards its own editing state; nothing is pending on the server
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void uninstallEditor()
	{
		// Clearing these references releases the handler's hold on the row and listener.
		// Afterwards getCellEditor still returns the editor, because that field is final, while
		// the other three getters return null, so nobody should ask for the row or column after
		// uninstalling.
		listener = null;
		dataRow = null;
		columnName = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		return cellEditor;
	}
	
}	// WebCellEditorHandler
