/*
 * Holds the settings of a flow layout in plain fields and joins them, after the inherited margins,
 * into one comma separated string. The setters store values as given, with no range check, so the
 * string carries whatever integers the caller set. Gaps start at 5, the orientation at HORIZONTAL
 * and all three alignments at ALIGN_CENTER; autoWrap starts false.
 */
package com.obnodor.rad.ui.web.impl.layout;

import com.obnodor.rad.ui.web.impl.WebLayout;

import jvx.rad.ui.layout.IFlowLayout;

/**
 * The flow layout of the web UI: the components are placed in a row or column. The string form is
 * <code>FlowLayout,margins,hgap,vgap,orientation,alignment,componentAlignment,autoWrap</code>.
 */
public class WebFlowLayout extends WebLayout<Object> implements IFlowLayout
{
	/** the orientation. */
	private int orientation = HORIZONTAL;
	
	/** the alignment of the components to each other. */
	private int componentAlignment = ALIGN_CENTER;
	
	/** the horizontal alignment of the whole layout. */
	private int horizontalAlignment = ALIGN_CENTER;
	
	/** the vertical alignment of the whole layout. */
	private int verticalAlignment = ALIGN_CENTER;
	
	/** the horizontal gap. */
	private int horizontalGap = 5;
	
	/** the vertical gap. */
	private int verticalGap = 5;
	
	/** whether the components wrap into the next row or column. */
	private boolean autoWrap;
	
	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return orientation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		orientation = pOrientation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getComponentAlignment()
	{
		return componentAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setComponentAlignment(int pAlignment)
	{
		componentAlignment = pAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pAlignment)
	{
		horizontalAlignment = pAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pAlignment)
	{
		verticalAlignment = pAlignment;
	}
	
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
	public boolean isAutoWrap()
	{
		return autoWrap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAutoWrap(boolean pAutoWrap)
	{
		autoWrap = pAutoWrap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// The fields follow in a fixed order: the two gaps, the orientation, then horizontal
		// alignment, vertical alignment and component alignment, and last autoWrap as true or
		// false. Whoever parses the string relies on this order. With the defaults, the part after
		// the margins is 5,5, then the HORIZONTAL value, the ALIGN_CENTER value three times, and
		// false.
		return "FlowLayout," + getMarginsAsString() + "," + horizontalGap + "," + verticalGap + "," + orientation + "," 
			   + horizontalAlignment + "," + verticalAlignment + "," + componentAlignment + "," + autoWrap;
	}
	
}	// WebFlowLayout
