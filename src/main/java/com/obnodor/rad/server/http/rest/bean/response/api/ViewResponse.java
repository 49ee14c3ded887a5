/*
 * Base class of the view responses that adds the componentId property, the identifier of the UI
 * element a view shows, with a setter and a getter on the same key. Both constructors only hand
 * the name on to NamedResponse. Subclasses such as the login and menu views call the no-argument
 * constructor and set their name afterwards.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>ViewResponse</code> is the base class of all responses which describe a view (a screen,
 * the menu, the login, the content of a frame) on the client. A view is identified by the
 * component id of the UI element it shows.
 */
public class ViewResponse extends NamedResponse
{
	/**
	 * Initializes a new instance of <code>ViewResponse</code> without a name.
	 */
	public ViewResponse()
	{
	}
	
	/**
	 * Initializes a new instance of <code>ViewResponse</code> with the given name.
	 * 
	 * @param pName the bean name
	 */
	protected ViewResponse(String pName)
	{
		super(pName);
	}
	
	/**
	 * Sets the component id of the shown UI element.
	 * 
	 * @param pId the component id
	 */
	public void setComponentId(String pId)
	{
		put("componentId", pId);
	}
	
	/**
	 * Gets the component id of the shown UI element.
	 * 
	 * @return the component id
	 */
	public String getComponentId()
	{
		return getString("componentId");
	}
	
}	// ViewResponse
