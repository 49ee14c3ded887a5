/*
 * Response named ui that stores the changed components under changedComponents as a list of
 * property maps, one map per component. The constructor fixes the name, and the list is set
 * afterwards.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

import java.util.List;
import java.util.Map;

/**
 * An <code>UIResponse</code> holds the changed UI components of the application, for clients
 * which render the whole UI.
 */
public class UIResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "ui";
	
	/**
	 * Initializes a new instance of <code>UIResponse</code>.
	 */
	public UIResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the changed components.
	 * 
	 * @param pChangedComponents the changed components
	 */
	public void setChangedComponents(List<Map<String, Object>> pChangedComponents)
	{
		put("changedComponents", pChangedComponents);
	}

}	// UIResponse
