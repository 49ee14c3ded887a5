/*
 * Describes a legacy form screen by cells, labels, visible columns and actions, each stored under
 * its own key. Cells and actions can also be read back through typed getters that look up the same
 * keys the setters use.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.ActionItem;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;

import java.util.List;

/**
 * A <code>SimpleFormScreen</code> shows a screen with editors only (a form) for a legacy client.
 */
public class SimpleFormScreen extends ScreenView
{
	/** the bean name of this object. */
	public static final String NAME = "screen.simpleForm";
	
	/**
	 * Initializes a new instance of <code>SimpleFormScreen</code>.
	 */
	public SimpleFormScreen()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the cells.
	 * 
	 * @param pCells the cells
	 */
	public void setCells(List<Cell> pCells)
	{
		// getCells reads this key back, so both must use the same string.
		put("cells", pCells);
	}
	
	/**
	 * Gets the cells.
	 * 
	 * @return the cells
	 */
	public List<Cell> getCells()
	{
		// Returns null if setCells was never called; the cast is unchecked.
		return (List<Cell>)get(Cell.class, "cells");
	}
	
	/**
	 * Sets the labels.
	 * 
	 * @param pLabels the labels
	 */
	public void setLabels(List<String> pLabels)
	{
		put("labels", pLabels);
	}
	
	/**
	 * Sets the visible columns.
	 * 
	 * @param pVisibleColumns the visible columns
	 */
	public void setVisibleColumns(List<String> pVisibleColumns)
	{
		// The visible columns are stored apart from the cells, and nothing here keeps the two in
		// step.
		put("visibleColumns", pVisibleColumns);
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
	
	/**
	 * Gets the actions.
	 * 
	 * @return the actions
	 */
	public List<ActionItem> getActionItems()
	{
		// Looked up with ActionItem.class as element type under the key setActionItems uses;
		// returns null if that setter was never called.
		return (List<ActionItem>)get(ActionItem.class, "actionItems");
	}

}	// SimpleFormScreen
