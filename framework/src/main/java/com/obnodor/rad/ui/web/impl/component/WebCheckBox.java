/*
 * Adds a selected flag, stored under "selected" with false as the default passed, to the button.
 * It therefore keeps the button's appearance defaults and its click handling.
 */
package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.component.ICheckBox;

/**
 * A check box of the web UI.
 */
public class WebCheckBox extends WebButton implements ICheckBox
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
	
}	// WebCheckBox
