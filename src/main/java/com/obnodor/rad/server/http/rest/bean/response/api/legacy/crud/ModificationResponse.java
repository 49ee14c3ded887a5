/*
 * Reports a modified row of a legacy table. The component id names the table, and the old and new
 * cells are kept under separate keys, so both states travel in one response.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

import java.util.List;

/**
 * A <code>ModificationResponse</code> returns the cells of a row after it was inserted, updated
 * or deleted.
 */
public class ModificationResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "modification";
	
	/**
	 * Initializes a new instance of <code>ModificationResponse</code>.
	 */
	public ModificationResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the component id of the table.
	 * 
	 * @param pComponentId the component id of the table
	 */
	public void setComponentId(String pComponentId)
	{
		// The component id is a plain string; nothing here checks that it matches a table.
		put("componentId", pComponentId);
	}
	
	/**
	 * Sets the cells before the modification.
	 * 
	 * @param pOldCells the cells before the modification
	 */
	public void setOldCells(List<Cell> pOldCells)
	{
		// Old and new cells are set independently, so either can be left unset, since no setter
		// depends on the other.
		put("oldCells", pOldCells);
	}
	
	/**
	 * Sets the cells after the modification.
	 * 
	 * @param pNewCells the cells after the modification
	 */
	public void setNewCells(List<Cell> pNewCells)
	{
		put("newCells", pNewCells);
	}

}	// ModificationResponse
