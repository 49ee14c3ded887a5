/*
 * Extends the column-name and value pair of Value with what a client needs to show and edit that
 * column: the unformatted value, a CellEditor description, a data type number, and editable and
 * nullable flags. The inherited value holds the formatted form while rawValue keeps the
 * unformatted one, so both travel together. A cell built with either constructor has a null raw
 * value and a null editor, data type 0 and both flags false until the setters run.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.CellEditor;

/**
 * A <code>Cell</code> is a column value of a legacy table or form with the information the client
 * needs to show and edit it: the raw value, the data type, the cell editor and whether it is
 * editable and nullable.
 */
public class Cell extends Value
{
	/** raw (not formatted) value. */
	private Object rawValue;
	
	/** cell editor. */
	private CellEditor cellEditor;
	
	/** data type identifier. */
	private int dataTypeIdentifier;
	
	/** whether the cell is editable. */
	private boolean editable;
	
	/** whether the cell may be empty. */
	private boolean nullable;
	
	/**
	 * Initializes a new instance of <code>Cell</code>.
	 */
	public Cell()
	{
	}
	
	/**
	 * Initializes a new instance of <code>Cell</code> for a column.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the formatted value
	 */
	public Cell(String pColumnName, Object pValue)
	{
		// Passes the name and the formatted value to Value. The raw value is not derived from them
		// and must be set separately.
		super(pColumnName, pValue);
	}
	
	/**
	 * Sets the raw (not formatted) value.
	 * 
	 * @param pRawValue the raw (not formatted) value
	 */
	public void setRawValue(Object pRawValue)
	{
		// Kept apart from the inherited value, so changing one never updates the other.
		rawValue = pRawValue;
	}
	
	/**
	 * Gets the raw (not formatted) value.
	 * 
	 * @return the raw (not formatted) value
	 */
	public Object getRawValue()
	{
		return rawValue;
	}
	
	/**
	 * Sets the cell editor.
	 * 
	 * @param pCellEditor the cell editor
	 */
	public void setCellEditor(CellEditor pCellEditor)
	{
		// Typed as the base CellEditor, so any subclass fits; its kind string tells the subclasses
		// apart.
		cellEditor = pCellEditor;
	}
	
	/**
	 * Gets the cell editor.
	 * 
	 * @return the cell editor
	 */
	public CellEditor getCellEditor()
	{
		return cellEditor;
	}
	
	/**
	 * Sets the data type identifier.
	 * 
	 * @param pDataTypeIdentifier the data type identifier
	 */
	public void setDataTypeIdentifier(int pDataTypeIdentifier)
	{
		// The identifier is stored as a bare int, and no mapping to a type is done here.
		dataTypeIdentifier = pDataTypeIdentifier;
	}
	
	/**
	 * Gets the data type identifier.
	 * 
	 * @return the data type identifier
	 */
	public int getDataTypeIdentifier()
	{
		return dataTypeIdentifier;
	}
	
	/**
	 * Sets the whether the cell is editable.
	 * 
	 * @param pEditable the whether the cell is editable
	 */
	public void setEditable(boolean pEditable)
	{
		// Independent of nullable; every combination of the two flags is stored.
		editable = pEditable;
	}
	
	/**
	 * Gets the whether the cell is editable.
	 * 
	 * @return the whether the cell is editable
	 */
	public boolean isEditable()
	{
		return editable;
	}
	
	/**
	 * Sets the whether the cell may be empty.
	 * 
	 * @param pNullable the whether the cell may be empty
	 */
	public void setNullable(boolean pNullable)
	{
		nullable = pNullable;
	}
	
	/**
	 * Gets the whether the cell may be empty.
	 * 
	 * @return the whether the cell may be empty
	 */
	public boolean isNullable()
	{
		return nullable;
	}

}	// Cell
