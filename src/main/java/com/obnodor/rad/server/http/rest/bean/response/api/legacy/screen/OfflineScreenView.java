/*
 * Bundles a legacy screen for offline use: the name of the screen view it belongs to, its tables,
 * its cells and its actions are each set as a whole under their own key. Unlike
 * ComplexTableScreen, the tables are set as one list and not added one at a time.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.ActionItem;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;

import java.util.List;

/**
 * An <code>OfflineScreenView</code> holds a legacy screen with all its data, so the client can
 * show and edit it offline.
 */
public class OfflineScreenView extends ScreenView
{
	/** the bean name of this object. */
	public static final String NAME = "screen.offline";
	
	/**
	 * Initializes a new instance of <code>OfflineScreenView</code>.
	 */
	public OfflineScreenView()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the name of the screen view the data belongs to.
	 * 
	 * @param pScreenViewName the name of the screen view the data belongs to
	 */
	public void setScreenViewName(String pScreenViewName)
	{
		// The screen view name links this data to its screen; nothing here checks that such a view
		// exists.
		put("screenViewName", pScreenViewName);
	}
	
	/**
	 * Sets the tables.
	 * 
	 * @param pTables the tables
	 */
	public void setTables(List<Table> pTables)
	{
		// Uses the same key tables as ComplexTableScreen but replaces the whole list at once.
		put("tables", pTables);
	}
	
	/**
	 * Sets the cells.
	 * 
	 * @param pCells the cells
	 */
	public void setCells(List<Cell> pCells)
	{
		put("cells", pCells);
	}
	
	/**
	 * Sets the actions.
	 * 
	 * @param pActionItems the actions
	 */
	public void setActionItems(List<ActionItem> pActionItems)
	{
		put("actionItems", pActionItems);
	}

}	// OfflineScreenView
