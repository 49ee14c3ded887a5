package com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;
import com.obnodor.util.ArrayUtil;

import java.util.List;

/**
 * Request for the {@code offlineSync} challenge. It transports data from the Mobile framework.
 */
public class OfflineSyncCRUDRequest extends CRUDRequest
{
	
	/**
	 * Sets the screen component id.
	 * 
	 * @param pId
	 *            the screen component id
	 */
	public void setScreenComponentId(String pId)
	{
		put("screenComponentId", pId);
	}
	
	/**
	 * Gets the screen component id.
	 * 
	 * @return the screen component id
	 */
	public String getScreenComponentId()
	{
		return getString("screenComponentId");
	}

	/**
	 * Add {@code PrimaryKey} to request.
	 * 
	 * @param pKey
	 *            the primary key
	 */
	public void addPrimaryKey(PrimaryKey pKey)
	{
		List<PrimaryKey> items;
		
		// "primaryKeys" is created on the first add, then appended to. Keys keep their call order,
		// and duplicates or null keys are not rejected.
		items = (List<PrimaryKey>) get(PrimaryKey.class, "primaryKeys");
		
		if (items == null)
		{
			items = new ArrayUtil<>();
			put("primaryKeys", items);
		}
		items.add(pKey);
	}
	/**
	 * Gets the {@code PrimaryKey} list.
	 * 
	 * @return the {@code PrimaryKey} list
	 */
	public List<PrimaryKey> getPrimaryKeys()
	{
		// Null until a key has been added, so callers need a null check before iterating.
		return (List<PrimaryKey>) get(PrimaryKey.class, "primaryKeys");
	}
}
