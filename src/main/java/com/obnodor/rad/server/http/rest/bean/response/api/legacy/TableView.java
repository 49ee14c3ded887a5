/*
 * Wraps one legacy table under the key table; unlike the screen views it extends NamedResponse
 * directly.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * A <code>TableView</code> shows a table for a legacy client.
 */
public class TableView extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "table";
	
	/**
	 * Initializes a new instance of <code>TableView</code>.
	 */
	public TableView()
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
		// A null table is passed on unchecked.
		put("table", pTable);
	}

}	// TableView
