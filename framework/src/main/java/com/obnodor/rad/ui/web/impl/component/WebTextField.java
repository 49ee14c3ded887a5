/*
 * Holds a text field's text, size, alignments, border, editability and placeholder as component
 * properties, and turns select-all into a property that changes on every call. Text areas and
 * password fields use this class as their base.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.component.ITextField;

/**
 * A text field of the web UI. The client sends the edited text with {@link #setText(String)}.
 */
public class WebTextField extends WebComponent implements ITextField
{
	/** the counter of select all requests. */
	private int selectAllRequests;
	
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
	public int getColumns()
	{
		// Zero columns is the fallback when no column count was set.
		return getInt("columns", 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		setProperty("columns", pColumns);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return getBoolean("borderVisible", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pBorderVisible)
	{
		setProperty("borderVisible", pBorderVisible);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void selectAll()
	{
		// The counter makes every request store a new value: the first call stores 1 and the
		// second stores 2, so a repeat never matches the last value. Past Integer.MAX_VALUE the
		// int wraps to a negative number, which still differs from the previous value.
		selectAllRequests++;
		
		setProperty("selectAll", Integer.valueOf(selectAllRequests));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// The defaults differ from the label: left horizontally, centered vertically.
		return getInt("horizontalAlignment", ALIGN_LEFT);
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
		return getInt("verticalAlignment", ALIGN_CENTER);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		// The field is editable unless set otherwise.
		return getBoolean("editable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		setProperty("editable", pEditable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		return (String)getProperty("placeholder", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		setProperty("placeholder", pPlaceholder);
	}
	
}	// WebTextField
