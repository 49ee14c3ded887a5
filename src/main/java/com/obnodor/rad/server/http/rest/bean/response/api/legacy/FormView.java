/*
 * Describes one row of a table as a form for a legacy client: cells, labels, primary key columns
 * and visible columns are each set as a list under its own key. The lists are independent, so any
 * relation between them, such as labels matching cells, is up to the caller.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

import java.util.List;

/**
 * A <code>FormView</code> shows one row of a table as form for a legacy client.
 */
public class FormView extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "form";
	
	/**
	 * Initializes a new instance of <code>FormView</code>.
	 */
	public FormView()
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
		// The list is handed to put as is; null or empty lists are not rejected.
		put("cells", pCells);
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
	 * Sets the primary key columns.
	 * 
	 * @param pPrimaryKeyColumns the primary key columns
	 */
	public void setPrimaryKeyColumns(List<String> pPrimaryKeyColumns)
	{
		// The primary key columns are a List here, while MetaDataResponse uses a String array
		// under the same key name.
		put("primaryKeyColumns", pPrimaryKeyColumns);
	}
	
	/**
	 * Sets the visible columns.
	 * 
	 * @param pVisibleColumns the visible columns
	 */
	public void setVisibleColumns(List<String> pVisibleColumns)
	{
		put("visibleColumns", pVisibleColumns);
	}

}	// FormView
