/*
 * Adapts a mutable java.awt.Point to IPoint, reading and writing its public x and y fields
 * directly.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Point;

import jvx.rad.ui.IPoint;

/**
 * A point backed by {@link Point}.
 */
public class AwtPoint extends AwtResource<Point> implements IPoint
{
	/**
	 * Creates a point.
	 *
	 * @param pX the x position
	 * @param pY the y position
	 */
	public AwtPoint(int pX, int pY)
	{
		this(new Point(pX, pY));
	}

	/**
	 * Creates a point for an AWT point.
	 *
	 * @param pPoint the AWT point
	 */
	public AwtPoint(Point pPoint)
	{
		// A null argument becomes a new point at 0,0.
		super(pPoint == null ? new Point() : pPoint);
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
}
