/*
 * Answers a pressed legacy button with the list of component ids of the changed tables, set by
 * setChangedComponents after the constructor has fixed the name.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

import java.util.List;

/**
 * A <code>ButtonResponse</code> is the answer to a pressed button of a legacy client: the names
 * of the tables which changed.
 */
public class ButtonResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "button";
	
	/**
	 * Initializes a new instance of <code>ButtonResponse</code>.
	 */
	public ButtonResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the component ids of the changed tables.
	 * 
	 * @param pChangedComponents the component ids of the changed tables
	 */
	public void setChangedComponents(List<String> pChangedComponents)
	{
		// No copy is made in this method, and an empty list is passed on like any other.
		put("changedComponents", pChangedComponents);
	}

}	// ButtonResponse
