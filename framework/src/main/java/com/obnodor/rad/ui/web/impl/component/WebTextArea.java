/*
 * Adds a row count and a word wrap flag, both stored as properties, to the text field.
 */
package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.component.ITextArea;

/**
 * A text area of the web UI: a text field with several rows.
 */
public class WebTextArea extends WebTextField implements ITextArea
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		// Three rows are reported when no row count was set.
		return getInt("rows", 3);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		setProperty("rows", pRows);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setWordWrap(boolean pWordWrap)
	{
		setProperty("wordWrap", Boolean.valueOf(pWordWrap));
	}
	
}	// WebTextArea
