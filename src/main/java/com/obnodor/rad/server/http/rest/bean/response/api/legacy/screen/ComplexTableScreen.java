/*
 * Holds a legacy screen with several tables: addTable appends to a list it creates on first use,
 * and getTables reads the same list back.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>ComplexTableScreen</code> shows a screen with several tables for a legacy client.
 */
public class ComplexTableScreen extends ScreenView
{
	/** the bean name of this object. */
	public static final String NAME = "screen.complexTable";
	
	/**
	 * Initializes a new instance of <code>ComplexTableScreen</code>.
	 */
	public ComplexTableScreen()
	{
		setName(NAME);
	}
	
	/**
	 * Gets the tables.
	 * 
	 * @return the tables
	 */
	public List<Table> getTables()
	{
		// Returns null until addTable or another put has stored a list under tables.
		return (List<Table>)get(Table.class, "tables");
	}
	
	/**
	 * Adds a table.
	 * 
	 * @param pTable the table
	 */
	public void addTable(Table pTable)
	{
		// Same lookup as getTables; the cast is unchecked.
		List<Table> list = (List<Table>)get(Table.class, "tables");
		
		// The first addTable creates and stores the list, and every later call appends to it, so
		// the tables keep the order they were added in.
		if (list == null)
		{
			list = new ArrayList<Table>();
			put("tables", list);
		}
		
		list.add(pTable);
	}

}	// ComplexTableScreen
