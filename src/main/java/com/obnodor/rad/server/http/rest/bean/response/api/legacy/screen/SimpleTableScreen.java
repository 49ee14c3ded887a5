/*
 * Describes a legacy screen with a single table, which is stored and read back under the key
 * table.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;

/**
 * A <code>SimpleTableScreen</code> shows a screen with one table for a legacy client.
 */
public class SimpleTableScreen extends ScreenView
{
	/** the bean name of this object. */
	public static final String NAME = "screen.simpleTable";
	
	/**
	 * Initializes a new instance of <code>SimpleTableScreen</code>.
	 */
	public SimpleTableScreen()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the table.
	 * 
	 * @param pTable the table
	 */
	public void setTable(Table pTable)
	{
		// Uses the same key as TableView.setTable, but this class is a ScreenView.
		put("table", pTable);
	}
	
	/**
	 * Gets the table.
	 * 
	 * @return the table
	 */
	public Table getTable()
	{
		// Returns null if no table was set; the result is cast to Table.
		return (Table)get(Table.class, "table");
	}

}	// SimpleTableScreen
