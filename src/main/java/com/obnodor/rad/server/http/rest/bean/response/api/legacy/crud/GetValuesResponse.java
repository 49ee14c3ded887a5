/*
 * Returns the values of the requested columns of a row as one list under the key values, after the
 * constructor fixes the name.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

import java.util.List;

/**
 * A <code>GetValuesResponse</code> returns the values of the requested columns of a row.
 */
public class GetValuesResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "values";
	
	/**
	 * Initializes a new instance of <code>GetValuesResponse</code>.
	 */
	public GetValuesResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the values.
	 * 
	 * @param pValues the values
	 */
	public void setValues(List<Object> pValues)
	{
		// The element type is Object, so values of any type are passed on; nothing here checks
		// them.
		put("values", pValues);
	}

}	// GetValuesResponse
