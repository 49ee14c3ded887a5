/*
 * Wraps a java.awt.Dimension as a mutable IDimension; the getters and setters read and write the
 * public width and height fields of the held dimension directly.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Dimension;

import jvx.rad.ui.IDimension;

/**
 * A dimension backed by {@link Dimension}.
 */
public class AwtDimension extends AwtResource<Dimension> implements IDimension
{
	/**
	 * Creates a dimension.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public AwtDimension(int pWidth, int pHeight)
	{
		this(new Dimension(pWidth, pHeight));
	}

	/**
	 * Creates a dimension for an AWT dimension.
	 *
	 * @param pDimension the AWT dimension
	 */
	public AwtDimension(Dimension pDimension)
	{
		// A null dimension becomes 0 by 0, so the field accessors have an object to work on.
		super(pDimension == null ? new Dimension() : pDimension);
	}

	/** {@inheritDoc} */
	public int getWidth()
	{
		return resource.width;
	}

	/** {@inheritDoc} */
	public void setWidth(int pWidth)
	{
		// The value is stored as given; negative widths are not rejected.
		resource.width = pWidth;
	}

	/** {@inheritDoc} */
	public int getHeight()
	{
		return resource.height;
	}

	/** {@inheritDoc} */
	public void setHeight(int pHeight)
	{
		resource.height = pHeight;
	}
}
