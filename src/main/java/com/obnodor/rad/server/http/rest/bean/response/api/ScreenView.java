/*
 * Adds an optional template property to the view response, naming the layout the client applies to
 * the screen. The constructors only forward the bean name, so the no-argument form leaves the name
 * unset until a subclass or caller sets it.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>ScreenView</code> is the base class of all views which show a work screen. Besides the
 * component id of the screen, it may name a template the client uses to lay out the screen.
 */
public class ScreenView extends ViewResponse
{
	/**
	 * Initializes a new instance of <code>ScreenView</code> without a name. Subclasses set the
	 * name in their constructor.
	 */
	public ScreenView()
	{
	}
	
	/**
	 * Initializes a new instance of <code>ScreenView</code> with the given name.
	 * 
	 * @param pName the bean name
	 */
	protected ScreenView(String pName)
	{
		super(pName);
	}
	
	/**
	 * Sets the name of the screen template the client should use.
	 * 
	 * @param pTemplate the template name, <code>null</code> for the default layout
	 */
	public void setTemplate(String pTemplate)
	{
		put("template", pTemplate);
	}
	
}	// ScreenView
