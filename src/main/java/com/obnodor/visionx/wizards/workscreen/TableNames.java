/*
 * Holds a table's name, its fixed short name and the page that owns them. The server object name
 * is derived from the current table name on every call, so renaming the table also changes it.
 */
package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.util.type.StringUtil;

/**
 * The {@link TableNames} are the names of a table that the work screen data page creates or uses:
 * the table name, the short name (the prefix for key and constraint names) and the name of the
 * server object (the storage) for the table.
 */
public class TableNames
{
	/** the page that uses the names. */
	private final WorkScreenDataPage page;
	
	/** the table name. */
	private String tableName;
	
	/** the short name. */
	private final String shortName;
	
	/**
	 * Creates new {@link TableNames}.
	 * 
	 * @param pPage the work screen data page
	 * @param pTableName the table name
	 * @param pShortName the short name
	 */
	public TableNames(WorkScreenDataPage pPage, String pTableName, String pShortName)
	{
		page = pPage;
		// Only the table name can change later; the page and the short name are fixed at
		// construction.
		tableName = pTableName;
		shortName = pShortName;
	}
	
	/**
	 * Gets the table name.
	 * 
	 * @return the table name
	 */
	public String getTableName()
	{
		return tableName;
	}
	
	/**
	 * Sets the table name.
	 * 
	 * @param pTableName the table name
	 */
	public void setTableName(String pTableName)
	{
		// No server object name is cached, so the next getServerObjectName call reflects the new
		// name.
		tableName = pTableName;
	}
	
	/**
	 * Gets the short name, the prefix for key and constraint names.
	 * 
	 * @return the short name
	 */
	public String getShortName()
	{
		return shortName;
	}
	
	/**
	 * Gets the name of the server object for the table: the table name as Java member name, e.g.
	 * <code>contacts</code> for the table <code>CONTACTS</code>.
	 * 
	 * @return the server object name
	 */
	public String getServerObjectName()
	{
		// The name is lower-cased before the member-name conversion, so "CONTACTS" gives
		// "contacts"; a null table name is passed through as null.
		return StringUtil.convertToMemberName(tableName == null ? null : tableName.toLowerCase());
	}
	
	/**
	 * Gets the page that uses the names.
	 * 
	 * @return the page
	 */
	WorkScreenDataPage getPage()
	{
		return page;
	}
	
}	// TableNames
