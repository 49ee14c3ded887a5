/*
 * Exposes a label's text and its two alignments as named properties of the web component, read
 * back through getProperty and getInt. No field of its own holds state, so whatever setProperty
 * stored is what the getters return.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.component.ILabel;

/**
 * A label of the web UI.
 */
public class WebLabel extends WebComponent implements ILabel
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
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Both alignments fall back to ALIGN_DEFAULT when unset, unlike the text field, which
		// starts at left and center.
		return getInt("horizontalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
}	// WebLabel
