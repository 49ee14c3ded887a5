/*
 * Holds a mutable width and height and sends them as the string width,height. Equality compares
 * both values, and the hash is derived from them.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IDimension;

/**
 * A size of the web UI. Its string form is <code>width,height</code>.
 */
public class WebDimension extends WebResource implements IDimension
{
	/** the width. */
	private int width;
	
	/** the height. */
	private int height;
	
	/**
	 * Creates a new instance of <code>WebDimension</code> with size 0,0.
	 */
	public WebDimension()
	{
		this(0, 0);
	}
	
	/**
	 * Creates a new instance of <code>WebDimension</code>.
	 * 
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public WebDimension(int pWidth, int pHeight)
	{
		width = pWidth;
		height = pHeight;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setWidth(int pWidth)
	{
		width = pWidth;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHeight(int pHeight)
	{
		height = pHeight;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// For example, width 100 and height 20 give "100,20".
		return width + "," + height;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof WebDimension && ((WebDimension)pObject).width == width && ((WebDimension)pObject).height == height;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// For example, width 2 and height 3 give 2 * 31 + 3 = 65. Since the setters change the
		// fields, the hash changes with them.
		return width * 31 + height;
	}
	
}	// WebDimension
