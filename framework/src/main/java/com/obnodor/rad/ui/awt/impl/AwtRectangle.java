/*
 * Adapts a mutable java.awt.Rectangle to IRectangle: each accessor reads or writes one public
 * field of the wrapped rectangle.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Rectangle;

import jvx.rad.ui.IRectangle;

/**
 * A rectangle backed by {@link Rectangle}.
 */
public class AwtRectangle extends AwtResource<Rectangle> implements IRectangle
{
	/**
	 * Creates a rectangle.
	 *
	 * @param pX the x position
	 * @param pY the y position
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public AwtRectangle(int pX, int pY, int pWidth, int pHeight)
	{
		this(new Rectangle(pX, pY, pWidth, pHeight));
	}

	/**
	 * Creates a rectangle for an AWT rectangle.
	 *
	 * @param pRectangle the AWT rectangle
	 */
	public AwtRectangle(Rectangle pRectangle)
	{
		// A null argument becomes an empty rectangle at 0,0 with size 0x0.
		super(pRectangle == null ? new Rectangle() : pRectangle);
	}

	/** {@inheritDoc} */
	public int getX()
	{
		return resource.x;
	}

	/** {@inheritDoc} */
	public void setX(int pX)
	{
		resource.x = pX;
	}

	/** {@inheritDoc} */
	public int getY()
	{
		return resource.y;
	}

	/** {@inheritDoc} */
	public void setY(int pY)
	{
		resource.y = pY;
	}

	/** {@inheritDoc} */
	public int getWidth()
	{
		return resource.width;
	}

	/** {@inheritDoc} */
	public void setWidth(int pWidth)
	{
		// The value is stored unchecked: a negative width or height is kept as given. Changes go
		// into the wrapped rectangle, which getResource() also returns.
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
