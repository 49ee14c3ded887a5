/*
 * Pairs a data book name with the ColumnInfo array of its report columns in a serializable bean.
 * Both start as null and are stored and returned as references, so editing the returned array
 * changes this bean too.
 */
package com.obnodor.visionx.beans.report;

import java.io.Serializable;

/**
 * The {@link TableInfo} describes a data book of a report with its report columns.
 */
public class TableInfo implements Serializable
{
	/** the name of the data book. */
	private String dataBookName;
	
	/** the report columns. */
	private ColumnInfo[] columnInfos;
	
	/**
	 * Creates a new {@link TableInfo}.
	 */
	public TableInfo()
	{
	}
	
	/**
	 * Gets the name of the data book.
	 * 
	 * @return the name of the data book
	 */
	public String getDataBookName()
	{
		return dataBookName;
	}
	
	/**
	 * Sets the name of the data book.
	 * 
	 * @param pDataBookName the name of the data book
	 */
	public void setDataBookName(String pDataBookName)
	{
		dataBookName = pDataBookName;
	}
	
	/**
	 * Gets the report columns.
	 * 
	 * @return the report columns
	 */
	public ColumnInfo[] getColumnInfos()
	{
		return columnInfos;
	}
	
	/**
	 * Sets the report columns.
	 * 
	 * @param pColumnInfos the report columns
	 */
	public void setColumnInfos(ColumnInfo[] pColumnInfos)
	{
		columnInfos = pColumnInfos;
	}
	
}	// TableInfo
