/*
 * Keeps the allowed values, their image names and display texts, a default image name and the
 * alignment of a choice cell editor as named properties. Every getter casts what getProperty
 * returns and passes null or ALIGN_DEFAULT as the default.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.ui.celleditor.IChoiceCellEditor;

/**
 * A cell editor of the web UI that shows one image for each allowed value; a click selects the next value.
 */
public class WebChoiceCellEditor extends AbstractWebCellEditor implements IChoiceCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public Object[] getAllowedValues()
	{
		// The three arrays are stored under separate keys, and nothing here checks that
		// allowedValues, imageNames and displayValues have the same length. Keeping them in step
		// is therefore up to the caller who sets them.
		return (Object[])getProperty("allowedValues", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		setProperty("allowedValues", pAllowedValues);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getImageNames()
	{
		return (String[])getProperty("imageNames", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImageNames(String[] pImageNames)
	{
		setProperty("imageNames", pImageNames);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getDisplayValues()
	{
		return (String[])getProperty("displayValues", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		setProperty("displayValues", pDisplayValues);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getDefaultImageName()
	{
		// The default image name has its own key and null as the default passed, independent of
		// the imageNames array.
		return (String)getProperty("defaultImageName", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		setProperty("defaultImageName", pDefaultImageName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Both alignments pass ALIGN_DEFAULT; the setters hand any int to setProperty without a
		// range check.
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
	
}	// WebChoiceCellEditor
