/*
 * Holds a mutable position and size that is sent to the client as four comma-separated numbers.
 * Equality and hashing both work on that string form, so they always agree with each other.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IRectangle;

/**
 * A rectangle of the web UI. Its string form is <code>x,y,width,height</code>.
 */
public class WebRectangle extends WebResource implements IRectangle
{
	/** the x coordinate. */
	private int x;
	
	/** the y coordinate. */
	private int y;
	
	/** the width. */
	private int width;
	
	/** the height. */
	private int height;
	
	/**
	 * Creates a new instance of <code>WebRectangle</code> at 0,0 with size 0,0.
	 */
	public WebRectangle()
	{
		this(0, 0, 0, 0);
	}
	
	/**
	 * Creates a new instance of <code>WebRectangle</code>.
	 * 
	 * @param pX the x coordinate
	 * @param pY the y coordinate
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public WebRectangle(int pX, int pY, int pWidth, int pHeight)
	{
		x = pX;
		y = pY;
		width = pWidth;
		height = pHeight;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getX()
	{
		return x;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setX(int pX)
	{
		x = pX;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getY()
	{
		return y;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setY(int pY)
	{
		y = pY;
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
		// For example, x=1, y=2, width=30 and height=-4 give "1,2,30,-4".
		return x + "," + y + "," + width + "," + height;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Comparing the strings is the same as comparing the four fields, because the commas keep
		// the numbers apart: "1,23,4,5" and "12,3,4,5" differ.
		return pObject instanceof WebRectangle && getAsString().equals(((WebRectangle)pObject).getAsString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// The string is rebuilt on every call, so the hash follows the current values.
		return getAsString().hashCode();
	}
	
}	// WebRectangle
