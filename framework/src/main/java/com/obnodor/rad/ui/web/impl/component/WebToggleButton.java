/*
 * Keeps a toggle button's selection as the selected property, false until set; the logic matches
 * the radio button and fires no event on change.
 */
package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.component.IToggleButton;

/**
 * A toggle button of the web UI: it keeps its selection.
 */
public class WebToggleButton extends WebButton implements IToggleButton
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
	
}	// WebToggleButton
