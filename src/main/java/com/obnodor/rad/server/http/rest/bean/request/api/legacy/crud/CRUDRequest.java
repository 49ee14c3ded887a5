package com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.util.ArrayUtil;

import java.util.List;

/**
 * A {@code CRUDRequest} is a request for the {@code insert/Update/Delete} challenge and transports 
 * data from the Mobile framework.
 */
public class CRUDRequest extends ComponentRequest
{

	/**
	 * Sets the new data.
	 * 
	 * @param pCells
	 *            the list of {@code Cell}s
	 */
	public void setNewCells(List<Cell> pCells)
	{
		put("newCells", pCells);
	}

	/**
	 * Add a {@code Cell}.
	 * 
	 * @param pValue
	 *            the cell
	 */
	public void addNewCell(Cell pValue)
	{
		// The "newCells" list is created and stored on the first add, then appended to in call
		// order. Cells are not checked for duplicates.
		List<Cell> values = (List<Cell>)get(Cell.class, "newCells");

		if (values == null)
		{
			values = new ArrayUtil<Cell>();

			put("newCells", values);
		}

		values.add(pValue);
	}

	/**
	 * Gets the new data.
	 * 
	 * @return the list of {@code Cell}s
	 */
	public List<Cell> getNewCells()
	{
		return (List<Cell>)get(Cell.class, "newCells");
	}

	/**
	 * Sets the old data.
	 * 
	 * @param pCells
	 *            the list of {@code Cell}s
	 */
	public void setOldCells(List<Cell> pCells)
	{
		put("oldCells", pCells);
	}

	/**
	 * Add a {@code Cell}.
	 * 
	 * @param pValue
	 *            the cell
	 */
	public void addOldCell(Cell pValue)
	{
		// "oldCells" is a separate key from "newCells", so old and new values never share one
		// list. Creation on first add works the same way.
		List<Cell> values = (List<Cell>)get(Cell.class, "oldCells");

		if (values == null)
		{
			values = new ArrayUtil<Cell>();

			put("oldCells", values);
		}

		values.add(pValue);
	}

	/**
	 * Gets the old data.
	 * 
	 * @return the list of {@code Cell}s
	 */
	public List<Cell> getOldCells()
	{
		return (List<Cell>)get(Cell.class, "oldCells");
	}
}
