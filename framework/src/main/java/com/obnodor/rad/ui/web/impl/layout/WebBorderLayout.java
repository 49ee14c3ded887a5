/*
 * Holds the two gaps of a border layout and writes them, after the inherited margins, into one
 * comma separated string. The area of each component is a plain string constraint kept by the
 * inherited code. Both gaps start at 0 and are stored without any range check.
 */
package com.obnodor.rad.ui.web.impl.layout;

import com.obnodor.rad.ui.web.impl.WebLayout;

import jvx.rad.ui.layout.IBorderLayout;

/**
 * The border layout of the web UI: the constraints of a component are its area
 * ({@link #NORTH}, {@link #SOUTH}, {@link #EAST}, {@link #WEST}, {@link #CENTER}). The string form is
 * <code>BorderLayout,margins,hgap,vgap</code>.
 */
public class WebBorderLayout extends WebLayout<String> implements IBorderLayout
{
	/** the horizontal gap. */
	private int horizontalGap;
	
	/** the vertical gap. */
	private int verticalGap;
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return horizontalGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pGap)
	{
		horizontalGap = pGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return verticalGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pGap)
	{
		verticalGap = pGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// With gaps 4 and 2 the result is BorderLayout, then the margins text, then ,4,2.
		return "BorderLayout," + getMarginsAsString() + "," + horizontalGap + "," + verticalGap;
	}
	
}	// WebBorderLayout
