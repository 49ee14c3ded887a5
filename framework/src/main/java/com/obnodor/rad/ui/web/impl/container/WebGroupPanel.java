/*
 * Stores the title text of a panel with a titled border as the text property; it reads back null
 * until set.
 */
package com.obnodor.rad.ui.web.impl.container;

import jvx.rad.ui.container.IGroupPanel;

/**
 * A panel of the web UI with a titled border.
 */
public class WebGroupPanel extends WebPanel implements IGroupPanel
{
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
	
}	// WebGroupPanel
