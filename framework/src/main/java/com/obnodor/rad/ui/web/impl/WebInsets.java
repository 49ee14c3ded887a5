/*
 * Holds mutable top, left, bottom and right insets for the web UI. The comma-joined string form
 * drives both equality and hashing. Because every setter changes that string, an instance used as
 * a hash key must not be changed while it is stored.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IInsets;

/**
 * Insets of the web UI. Its string form is <code>top,left,bottom,right</code>.
 */
public class WebInsets extends WebResource implements IInsets
{
	/** the top inset. */
	private int top;
	
	/** the left inset. */
	private int left;
	
	/** the bottom inset. */
	private int bottom;
	
	/** the right inset. */
	private int right;
	
	/**
	 * Creates a new instance of <code>WebInsets</code>.
	 * 
	 * @param pTop the top inset
	 * @param pLeft the left inset
	 * @param pBottom the bottom inset
	 * @param pRight the right inset
	 */
	public WebInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		top = pTop;
		left = pLeft;
		bottom = pBottom;
		right = pRight;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getTop()
	{
		return top;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTop(int pTop)
	{
		top = pTop;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getLeft()
	{
		return left;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLeft(int pLeft)
	{
		left = pLeft;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getBottom()
	{
		return bottom;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBottom(int pBottom)
	{
		bottom = pBottom;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getRight()
	{
		return right;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setRight(int pRight)
	{
		right = pRight;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// The order is top, left, bottom, right. Example: top 1, left 2, bottom 3, right 4 give
		// "1,2,3,4".
		return top + "," + left + "," + bottom + "," + right;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Two instances with the same four values are equal, whatever order the setters were
		// called in.
		return pObject instanceof WebInsets && getAsString().equals(((WebInsets)pObject).getAsString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return getAsString().hashCode();
	}
	
}	// WebInsets
