/*
 * Keeps the default image name and the alignment of an image viewer cell editor as named
 * properties, read back with null or ALIGN_DEFAULT as the default passed.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.ui.celleditor.IImageViewer;

/**
 * A cell editor of the web UI that shows the image of a binary or image name column.
 */
public class WebImageViewer extends AbstractWebCellEditor implements IImageViewer
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getDefaultImageName()
	{
		// Null is passed as the default, so no image name is assumed unless one is set.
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
		// Alignments pass ALIGN_DEFAULT, as in the other cell editors.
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
	
}	// WebImageViewer
