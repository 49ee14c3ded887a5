package com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;

import java.util.List;

/**
 * The BeforeUpdateRequest.
 */
public class BeforeUpdateRequest extends BeforeRequest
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
		// A key object set with setPrimaryKey always wins. The deprecated "primaryKeyCells" entry
		// is only the fallback.
		PrimaryKey pk = (PrimaryKey)get(PrimaryKey.class, "primaryKey");

		if (pk == null)
		{
			List<Cell> liCells = (List<Cell>)get(Cell.class, "primaryKeyCells");
		
			if (liCells != null)
			{
				// The cells are converted once and stored as "primaryKey", so later calls skip the
				// conversion. Null is returned when neither entry is set.
				pk = PrimaryKey.create(liCells);
				
				setPrimaryKey(pk);
			}
		}
		
		return pk;
	}
}
