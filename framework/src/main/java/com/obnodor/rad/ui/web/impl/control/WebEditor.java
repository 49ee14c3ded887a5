/*
 * An editor that shows one column of a data row. Its display settings are stored as component
 * properties for the client. The data row and cell formatter are held in fields. Changing the row,
 * the column or the formatter calls notifyRepaint, which recomputes the "cellFormat" property
 * through WebControlUtil.getCellFormat. setDataRow also rebinds the editor as a control through
 * WebControlUtil.bind. propertyCellEditor chooses the cell editor to use: an editor set
 * explicitly, else the column type's editor, else a factory default. A wrapping resource is then
 * unwrapped.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebFactory;
import com.obnodor.rad.ui.web.impl.WebResource;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IResource;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;

/**
 * An editor of the web UI: it edits a column of a data row with a cell editor. The client edits the value and
 * sends it to the data row; the editor is a control of the data row and registered at the launcher.
 */
public class WebEditor extends WebComponent implements IEditor
{
	/** the data row. */
	private IDataRow dataRow;
	
	/** the cell formatter. */
	private ICellFormatter cellFormatter;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		// Returns only an editor that was set explicitly; the fallback chain is in
		// propertyCellEditor.
		return (ICellEditor)getProperty("cellEditor", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellEditor(ICellEditor pCellEditor) throws ModelException
	{
		setProperty("cellEditor", pCellEditor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSavingImmediate()
	{
		// Immediate saving is off when never set.
		return getBoolean("savingImmediate", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		setProperty("savingImmediate", pSavingImmediate);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		// The border is visible when never set.
		return getBoolean("borderVisible", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pBorderVisible)
	{
		setProperty("borderVisible", pBorderVisible);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return getInt("horizontalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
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
		// The old row is captured before the field is overwritten, so bind can detach the editor
		// from it.
		IDataRow rowOld = dataRow;
		
		dataRow = pDataRow;
		
		setProperty(DATAROW, pDataRow);
		
		WebControlUtil.bind(this, rowOld, pDataRow);
		
		// Recomputes the cell format for the new row.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return (String)getProperty(COLUMNNAME, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		setProperty(COLUMNNAME, pColumnName);
		
		// The format depends on the column, so a new column recomputes it.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return cellFormatter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		cellFormatter = pCellFormatter;
		
		// A new formatter recomputes the format at once.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// The format is null when the formatter, the row or the column is missing, or when a data
		// book has no selected row.
		setProperty("cellFormat", WebControlUtil.getCellFormat(cellFormatter, dataRow, getColumnName()));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the client sends edited values directly to the data row, the server holds no pending value
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the client discards its own editing state, the server holds no pending value
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the cell editor that edits the column: the cell editor of this editor, else the cell editor of
	 * the data type of the column, else the default cell editor for the type.
	 * 
	 * @return the web cell editor or <code>null</code> if the column is unknown
	 */
	public ICellEditor propertyCellEditor()
	{
		// An editor that was set explicitly always wins; the lookup below runs only when there is
		// none.
		ICellEditor ced = getCellEditor();
		
		String sColumnName = getColumnName();
		
		// The fallback needs both a data row and a column name; otherwise the result stays null.
		if (ced == null && dataRow != null && sColumnName != null)
		{
			try
			{
				// An unknown column throws here and ends in the catch, which returns null.
				IDataType type = dataRow.getRowDefinition().getColumnDefinition(sColumnName).getDataType();
				
				ced = type.getCellEditor();
				
				if (ced == null)
				{
					// When the data type has no editor, the factory's default for the type's Java
					// class is used.
					ced = WebFactory.getCellEditor(type.getTypeClass());
				}
			}
			catch (ModelException me)
			{
				// unknown column: no cell editor
				return null;
			}
		}
		
		// a wrapper is unwrapped to the web cell editor
		if (ced instanceof IResource && !(ced instanceof WebResource))
		{
			// Only a resource that is not already a web resource is unwrapped, and only if what it
			// wraps is an ICellEditor. Otherwise the wrapper itself is returned.
			Object oResource = ((IResource)ced).getResource();
			
			if (oResource instanceof ICellEditor)
			{
				ced = (ICellEditor)oResource;
			}
		}
		
		// The result can still be null when the type has no editor and the factory has no default
		// for it.
		return ced;
	}
	
}	// WebEditor
