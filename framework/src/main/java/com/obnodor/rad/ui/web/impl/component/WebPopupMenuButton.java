/*
 * Stores a button's popup menu and default menu item as properties, and hands the popup menu's web
 * component to the caller of getAdditionalComponents so the menu is sent along with the button.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;

import java.util.Collections;
import java.util.List;

import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * A button of the web UI that opens a popup menu. The popup menu is sent to the client with the button.
 */
public class WebPopupMenuButton extends WebButton implements IPopupMenuButton
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public IPopupMenu getPopupMenu()
	{
		return (IPopupMenu)getProperty("popupMenu", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPopupMenu(IPopupMenu pPopupMenu)
	{
		setProperty("popupMenu", pPopupMenu);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDefaultMenuItem(IMenuItem pMenuItem)
	{
		setProperty("defaultMenuItem", pMenuItem);
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WebComponent> getAdditionalComponents()
	{
		// The popup menu counts only when it maps to a web component; a null menu, or one that is
		// not a web component, falls back to the inherited list.
		WebComponent comp = getWebComponent(getPopupMenu());
		
		if (comp == null)
		{
			return super.getAdditionalComponents();
		}
		
		// The returned list holds exactly one element and cannot be changed.
		return Collections.singletonList(comp);
	}
	
}	// WebPopupMenuButton
