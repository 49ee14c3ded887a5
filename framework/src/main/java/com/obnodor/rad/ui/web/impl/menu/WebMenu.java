package com.obnodor.rad.ui.web.impl.menu;

import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.menu.IMenu;

/**
 * A menu of the web UI: a menu item that holds menu items.
 */
public class WebMenu extends WebContainer implements IMenu
{
	/** the action event. */
	private ActionHandler eventAction;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return (String)getProperty("text", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		setProperty("text", pText);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return (IImage)getProperty("image", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		setProperty("image", pImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return (String)getProperty("actionCommand", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		setProperty("actionCommand", pActionCommand);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Key getAccelerator()
	{
		return (Key)getProperty("accelerator", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAccelerator(Key pAccelerator)
	{
		setProperty("accelerator", pAccelerator);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}
		
		return eventAction;
	}
	
}	// WebMenu
