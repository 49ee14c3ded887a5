/*
 * Names a detail table and links it to its master table through two arrays of column names, one
 * for the detail side and one for the master side. It extends Component, like Table and
 * PrimaryKey. All fields stay null until set.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table;

import com.obnodor.rad.server.http.rest.bean.application.ui.Component;

/**
 * A <code>DetailTable</code> references a detail table of a legacy table: its display name and
 * the columns which link it to the master table.
 */
public class DetailTable extends Component
{
	/** display name. */
	private String displayName;
	
	/** column names of the detail table. */
	private String[] columnNames;
	
	/** referenced column names of the master table. */
	private String[] columnNamesMaster;
	
	/**
	 * Initializes a new instance of <code>DetailTable</code>.
	 */
	public DetailTable()
	{
	}
	
	/**
	 * Sets the display name.
	 * 
	 * @param pDisplayName the display name
	 */
	public void setDisplayName(String pDisplayName)
	{
		// Null is stored as given; no name is derived from the column arrays.
		displayName = pDisplayName;
	}
	
	/**
	 * Gets the display name.
	 * 
	 * @return the display name
	 */
	public String getDisplayName()
	{
		return displayName;
	}
	
	/**
	 * Sets the column names of the detail table.
	 * 
	 * @param pColumnNames the column names of the detail table
	 */
	public void setColumnNames(String[] pColumnNames)
	{
		// The array is held by reference, not copied, so later changes the caller makes to it show
		// through the getter.
		columnNames = pColumnNames;
	}
	
	/**
	 * Gets the column names of the detail table.
	 * 
	 * @return the column names of the detail table
	 */
	public String[] getColumnNames()
	{
		return columnNames;
	}
	
	/**
	 * Sets the referenced column names of the master table.
	 * 
	 * @param pColumnNamesMaster the referenced column names of the master table
	 */
	public void setColumnNamesMaster(String[] pColumnNamesMaster)
	{
		// Nothing checks that this array has the same length as the detail column names; e.g.
		// arrays of length 2 and 1 are stored as given.
		columnNamesMaster = pColumnNamesMaster;
	}
	
	/**
	 * Gets the referenced column names of the master table.
	 * 
	 * @return the referenced column names of the master table
	 */
	public String[] getColumnNamesMaster()
	{
		return columnNamesMaster;
	}

}	// DetailTable
