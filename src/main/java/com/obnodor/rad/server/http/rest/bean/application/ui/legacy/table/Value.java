/*
 * Pairs a column name with a value of any type. It is the base of Cell and the element type of a
 * PrimaryKey's values. Both fields start null with the no-argument constructor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table;

import java.io.Serializable;

/**
 * A <code>Value</code> is the value of one column.
 */
public class Value implements Serializable
{
	/** column name. */
	private String columnName;
	
	/** value. */
	private Object value;
	
	/**
	 * Initializes a new instance of <code>Value</code>.
	 */
	public Value()
	{
	}
	
	/**
	 * Initializes a new instance of <code>Value</code> for a column.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 */
	public Value(String pColumnName, Object pValue)
	{
		// Neither argument is checked, so null names or values are stored as given.
		columnName = pColumnName;
		value = pValue;
	}
	
	/**
	 * Sets the column name.
	 * 
	 * @param pColumnName the column name
	 */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;
	}
	
	/**
	 * Gets the column name.
	 * 
	 * @return the column name
	 */
	public String getColumnName()
	{
		return columnName;
	}
	
	/**
	 * Sets the value.
	 * 
	 * @param pValue the value
	 */
	public void setValue(Object pValue)
	{
		// Typed as Object, so the stored type is whatever the caller passes.
		value = pValue;
	}
	
	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public Object getValue()
	{
		return value;
	}

}	// Value
