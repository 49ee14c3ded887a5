/*
 * Holds the action, the image name and the button flag of one action entry in a plain bean with a
 * no-argument constructor and setter/getter pairs. The fields are only stored and returned, with
 * no checks or conversion.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy;

/**
 * An <code>ActionItem</code> is an action of a legacy screen or table, with an image and the
 * information whether the client shows it as button or in the action menu.
 */
public class ActionItem
{
	/** action. */
	private Action action;
	
	/** image name. */
	private String image;
	
	/** whether the action is shown as button. */
	private boolean showActionAsButton;
	
	/**
	 * Initializes a new instance of <code>ActionItem</code>.
	 */
	public ActionItem()
	{
	}
	
	/**
	 * Sets the action.
	 * 
	 * @param pAction the action
	 */
	public void setAction(Action pAction)
	{
		// Stores the reference as given, without a copy, so later changes to the passed Action
		// object show through this item.
		action = pAction;
	}
	
	/**
	 * Gets the action.
	 * 
	 * @return the action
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
	
	/**
	 * Sets the whether the action is shown as button.
	 * 
	 * @param pShowActionAsButton the whether the action is shown as button
	 */
	public void setShowActionAsButton(boolean pShowActionAsButton)
	{
		// The flag is false on a new item until this is called.
		showActionAsButton = pShowActionAsButton;
	}
	
	/**
	 * Gets the whether the action is shown as button.
	 * 
	 * @return the whether the action is shown as button
	 */
	public boolean isShowActionAsButton()
	{
		return showActionAsButton;
	}

}	// ActionItem
