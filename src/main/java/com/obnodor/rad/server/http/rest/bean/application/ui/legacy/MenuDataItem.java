/*
 * Describes one menu entry as a group name, the action that opens a screen and an image name.
 * Values are stored and returned as given, with no validation, and a new entry has all three null.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy;

/**
 * A <code>MenuDataItem</code> is an entry of the menu of a legacy client.
 */
public class MenuDataItem
{
	/** menu group. */
	private String group;
	
	/** action which opens the screen. */
	private Action action;
	
	/** image name. */
	private String image;
	
	/**
	 * Initializes a new instance of <code>MenuDataItem</code>.
	 */
	public MenuDataItem()
	{
	}
	
	/**
	 * Sets the menu group.
	 * 
	 * @param pGroup the menu group
	 */
	public void setGroup(String pGroup)
	{
		// No check is made on the group name; null or an empty string is stored as given.
		group = pGroup;
	}
	
	/**
	 * Gets the menu group.
	 * 
	 * @return the menu group
	 */
	public String getGroup()
	{
		return group;
	}
	
	/**
	 * Sets the action which opens the screen.
	 * 
	 * @param pAction the action which opens the screen
	 */
	public void setAction(Action pAction)
	{
		action = pAction;
	}
	
	/**
	 * Gets the action which opens the screen.
	 * 
	 * @return the action which opens the screen
	 */
	public Action getAction()
	{
		return action;
	}
	
	/**
	 * Sets the image name.
	 * 
	 * @param pImage the image name
	 */
	public void setImage(String pImage)
	{
		// Stored as a name only, with no check here that an image of that name exists.
		image = pImage;
	}
	
	/**
	 * Gets the image name.
	 * 
	 * @return the image name
	 */
	public String getImage()
	{
		return image;
	}

}	// MenuDataItem
