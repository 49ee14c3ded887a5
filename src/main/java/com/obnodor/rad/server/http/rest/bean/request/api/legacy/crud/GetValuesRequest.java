package com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;

import java.util.List;

/**
 * A {@code GetValuesRequest} is a request for the {@code getValues} challenge and
 * transports the maximum count of data from the Mobile framework and also the
 * requested data itself.
 */
public class GetValuesRequest extends BeforeRequest
{

	/**
	 * Sets the primary key.
	 * 
	 * @param pCells
	 *            the primary key
	 * @deprecated use {@link #setPrimaryKey(PrimaryKey)} instead
	 */
	@Deprecated
	public void setPrimaryKeyCells(List<Cell> pCells)
	{
		// Setting cells does not clear an existing "primaryKey", and getPrimaryKey prefers that
		// entry over these cells.
		put("primaryKeyCells", pCells);
	}

	/**
	 * Sets the primary key.
	 * 
	 * @param pKey
	 *            the primary key
	 */
	public void setPrimaryKey(PrimaryKey pKey)
	{
		put("primaryKey", pKey);
	}

	/**
	 * Gets the primary key.
	 * 
	 * @return the primary key
	 */
	public PrimaryKey getPrimaryKey()
	{
		// An explicitly set key is returned first. Otherwise the deprecated cells are converted to
		// a key and stored under "primaryKey".
		PrimaryKey pk = (PrimaryKey)get(PrimaryKey.class, "primaryKey");

		if (pk == null)
		{
			List<Cell> liCells = (List<Cell>)get(Cell.class, "primaryKeyCells");
	
			if (liCells != null)
			{
				pk = PrimaryKey.create(liCells);
	
				setPrimaryKey(pk);
			}
		}

		// Null when neither a key nor cells were set.
		return pk;
	}
}
