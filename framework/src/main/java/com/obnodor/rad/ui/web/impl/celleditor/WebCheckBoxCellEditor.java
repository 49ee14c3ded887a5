/*
 * Keeps the label text, the two column values that stand for checked and unchecked, and the
 * alignment of a check box cell editor as named properties. They are read through the inherited
 * getProperty and getInt and written through setProperty, and each getter passes its own default
 * value.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.ui.celleditor.ICheckBoxCellEditor;

/**
 * A cell editor of the web UI that shows a check box: the column holds the selected or the deselected value.
 */
public class WebCheckBoxCellEditor extends AbstractWebCellEditor implements ICheckBoxCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// Null is passed as the default, so no label text is assumed.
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
	public Object getSelectedValue()
	{
		// Boolean.TRUE and Boolean.FALSE are the defaults passed here and for the deselected
		// value, which fit a Boolean column. A column that holds, for example, "Y" and "N" needs
		// both setSelectedValue("Y") and setDeselectedValue("N").
		return getProperty("selectedValue", Boolean.TRUE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSelectedValue(Object pSelectedValue)
	{
		setProperty("selectedValue", pSelectedValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getDeselectedValue()
	{
		return getProperty("deselectedValue", Boolean.FALSE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDeselectedValue(Object pDeselectedValue)
	{
		setProperty("deselectedValue", pDeselectedValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// ALIGN_DEFAULT is passed rather than a fixed side, as in the other cell editors here; the
		// buttons and icons pass ALIGN_CENTER instead.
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
	
}	// WebCheckBoxCellEditor
