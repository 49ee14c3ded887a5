/*
 * Holds an image and its placement as named properties; unlike the action components it fires no
 * events. True is passed as the default for keeping the aspect ratio, and ALIGN_CENTER for both
 * alignments.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IIcon;

/**
 * An icon of the web UI: an image, optionally scaled.
 */
public class WebIcon extends WebComponent implements IIcon
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		// Null is passed as the default, so an icon starts without an image.
		return (IImage)getProperty("image", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		setProperty("image", pImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		// True is passed here, the opposite of WebButton's default for the same key.
		return getBoolean("preserveAspectRatio", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		setProperty("preserveAspectRatio", pPreserveAspectRatio);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return getInt("horizontalAlignment", ALIGN_CENTER);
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
	
}	// WebIcon
