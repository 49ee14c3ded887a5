package com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.util.ArrayUtil;

import java.util.List;

/**
 * A {@code BeforeRequest} is a request for the {@code beforeInsert/Update/Delete} challenge and
 * transports data from the Mobile framework for the before actions.
 */
public class BeforeRequest extends ComponentRequest
{

	/**
	 * Add the column name of a {@code Cell}.
	 * 
	 * @param pColumnName
	 *            the name of the column
	 */
	public void addColumnName(String pColumnName)
	{
		// The list is created on the first add and stored under "columnNames", then appended to.
		// Duplicate names are not checked and are kept in call order.
		List<String> liNames = (List<String>)get(String.class, "columnNames");

		if (liNames == null)
		{
			liNames = new ArrayUtil<String>();

			put("columnNames", liNames);
		}

		liNames.add(pColumnName);
	}

	/**
	 * Removes a column name.
	 * 
	 * @param pColumnName
	 *            the column name of a cell which must be removed
	 */
	public void removeColumnName(String pColumnName)
	{
		List<String> liNames = (List<String>)get(String.class, "columnNames");

		if (liNames != null)
		{
			// List.remove drops only the first matching name, so a name added twice needs two
			// calls.
			liNames.remove(pColumnName);

			// When the last name is gone the entry is set to null rather than kept as an empty
			// list, so getColumnNames then yields no list.
			if (liNames.isEmpty())
			{
				put("columnNames", null);
			}
		}
	}
	
	/**
	 * Sets the requested data.
	 * 
	 * @param pColumnNames
	 *            the name of the columns to be returned, the value has to be RAW type
	 */
	public void setColumnNames(List<String> pColumnNames)
	{
		put("columnNames", pColumnNames);
	}

	/**
	 * Gets the names of the columns to be returned.
	 * 
	 * @return the names of the columns to be returned
	 */
	public List<String> getColumnNames()
	{
		return (List<String>)get(String.class, "columnNames");
	}
}
