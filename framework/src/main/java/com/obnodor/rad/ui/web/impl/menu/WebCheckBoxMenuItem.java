/*
 * Keeps the check state of a menu item in the inherited property named selected, which reads false
 * until it is set.
 */
package com.obnodor.rad.ui.web.impl.menu;

import jvx.rad.ui.menu.ICheckBoxMenuItem;

/**
 * A menu item of the web UI with a check mark.
 */
public class WebCheckBoxMenuItem extends WebMenuItem implements ICheckBoxMenuItem
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return getBoolean("selected", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		setProperty("selected", pSelected);
	}
	
}	// WebCheckBoxMenuItem
