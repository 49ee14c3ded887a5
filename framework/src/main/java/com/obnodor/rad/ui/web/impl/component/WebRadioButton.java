/*
 * Keeps a radio button's selection as the selected property, false until set; setting it fires no
 * event and touches no other button here.
 */
package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.component.IRadioButton;

/**
 * A radio button of the web UI.
 */
public class WebRadioButton extends WebButton implements IRadioButton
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
	
}	// WebRadioButton
