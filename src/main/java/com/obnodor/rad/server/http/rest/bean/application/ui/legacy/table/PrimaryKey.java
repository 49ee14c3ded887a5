/*
 * Identifies a row as a list of column values and extends Component. The static factory builds one
 * from any list of Value subtypes, such as Cell, and copies the list, while setValues keeps the
 * caller's list by reference.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table;

import com.obnodor.rad.server.http.rest.bean.application.ui.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>PrimaryKey</code> identifies a row of a legacy table: the component id of the table and
 * the values of the primary key columns.
 */
public class PrimaryKey extends Component
{
	/** the values of the primary key columns. */
	private List<Value> values;
	
	/**
	 * Initializes a new instance of <code>PrimaryKey</code>.
	 */
	public PrimaryKey()
	{
	}
	
	/**
	 * Creates a primary key from the given values (older clients send the key as list of cells,
	 * without the component id of the table).
	 * 
	 * @param pValues the values of the primary key columns
	 * @return the primary key with a copy of the values
	 */
	public static PrimaryKey create(List<? extends Value> pValues)
	{
		PrimaryKey pk = new PrimaryKey();
		
		// A null list leaves values null rather than empty, so callers of getValues must handle
		// null.
		if (pValues != null)
		{
			// The copy widens List<? extends Value> to List<Value> and is shallow: the Value
			// elements are shared, and only the list itself is new.
			pk.values = new ArrayList<Value>(pValues);
		}
		
		return pk;
	}
	
	/**
	 * Sets the values of the primary key columns.
	 * 
	 * @param pValues the values
	 */
	public void setValues(List<Value> pValues)
	{
		values = pValues;
	}
	
	/**
	 * Gets the values of the primary key columns.
	 * 
	 * @return the values
	 */
	public List<Value> getValues()
	{
		// Returns the held list itself, so changes made to it through this getter change the key.
		return values;
	}
	
}	// PrimaryKey
