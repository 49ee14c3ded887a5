/*
 * Describes an editor that picks a row from a referenced table: which columns to show, the rows to
 * choose from and the column names the choice fills. The inherited constructor sets the kind to
 * LinkedCellEditor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

import java.util.List;

/**
 * The <code>LinkedCellEditor</code> describes an editor which chooses a value from a referenced
 * table.
 */
public class LinkedCellEditor extends CellEditor
{
	/** visible columns. */
	private List<String> visibleColumns;
	
	/** rows of the referenced table. */
	private List<Object[]> allowedValues;
	
	/** column names which are set by the link. */
	private List<String> columnNames;
	
	/**
	 * Initializes a new instance of <code>LinkedCellEditor</code>.
	 */
	public LinkedCellEditor()
	{
	}
	
	/**
	 * Sets the visible columns.
	 * 
	 * @param pVisibleColumns the visible columns
	 */
	public void setVisibleColumns(List<String> pVisibleColumns)
	{
		// Held by reference, not copied; names are not checked against the rows.
		visibleColumns = pVisibleColumns;
	}
	
	/**
	 * Gets the visible columns.
	 * 
	 * @return the visible columns
	 */
	public List<String> getVisibleColumns()
	{
		return visibleColumns;
	}
	
	/**
	 * Sets the rows of the referenced table.
	 * 
	 * @param pAllowedValues the rows of the referenced table
	 */
	public void setAllowedValues(List<Object[]> pAllowedValues)
	{
		// Each Object[] is one row of the referenced table. The arrays are held by reference, and
		// nothing checks that their length matches any column list.
		allowedValues = pAllowedValues;
	}
	
	/**
	 * Gets the rows of the referenced table.
	 * 
	 * @return the rows of the referenced table
	 */
	public List<Object[]> getAllowedValues()
	{
		return allowedValues;
	}
	
	/**
	 * Sets the column names which are set by the link.
	 * 
	 * @param pColumnNames the column names which are set by the link
	 */
	public void setColumnNames(List<String> pColumnNames)
	{
		// Names the columns the link sets. The list is held by reference, not copied, and may
		// differ from the visible columns.
		columnNames = pColumnNames;
	}
	
	/**
	 * Gets the column names which are set by the link.
	 * 
	 * @return the column names which are set by the link
	 */
	public List<String> getColumnNames()
	{
		return columnNames;
	}

}	// LinkedCellEditor
