/*
 * Holds a mutable x,y pair that is sent to the client in its string form and compares by value.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IPoint;

/**
 * A point of the web UI. Its string form is <code>x,y</code>.
 */
public class WebPoint extends WebResource implements IPoint
{
	/** the x coordinate. */
	private int x;
	
	/** the y coordinate. */
	private int y;
	
	/**
	 * Creates a new instance of <code>WebPoint</code>.
	 * 
	 * @param pX the x coordinate
	 * @param pY the y coordinate
	 */
	public WebPoint(int pX, int pY)
	{
		x = pX;
		y = pY;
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
	@Override
	public String getAsString()
	{
		// For example, x=3 and y=-4 give "3,-4".
		return x + "," + y;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof WebPoint && ((WebPoint)pObject).x == x && ((WebPoint)pObject).y == y;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Equal points always share a hash. For example, (1,2) gives 1*31+2 = 33, and so does
		// (0,33).
		return x * 31 + y;
	}
	
}	// WebPoint
