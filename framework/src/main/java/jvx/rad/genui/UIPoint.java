/*
 * Holds an x/y location locally and mirrors setter changes onto the platform point once the
 * factory has created it. Equality and hashing use the two coordinates only.
 */
package jvx.rad.genui;

import jvx.rad.ui.IFactory;
import jvx.rad.ui.IPoint;

/**
 * The <code>UIPoint</code> is a generic location.
 */
public class UIPoint extends AbstractUIFactoryResource<IPoint> implements IPoint
{
	/** The x. */
	private int x;

	/** The y. */
	private int y;

	/**
	 * Creates a new <code>UIPoint</code> with all values 0.
	 */
	public UIPoint()
	{
		this(0, 0);
	}

	/**
	 * Creates a new <code>UIPoint</code>.
	 *
	 * @param pX the x
	 * @param pY the y
	 */
	public UIPoint(int pX, int pY)
	{
		x = pX;
		y = pY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IPoint createUIResource(IFactory pFactory)
	{
		return pFactory.createPoint(x, y);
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

		// uiResource is null until the platform point exists; createUIResource then takes the
		// current field values.
		if (uiResource != null)
		{
			uiResource.setX(pX);
		}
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

		if (uiResource != null)
		{
			uiResource.setY(pY);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof IPoint)
		{
			IPoint other = (IPoint)pObject;

			// Any IPoint with the same coordinates is equal, whatever its class.
			return other.getX() == x && other.getY() == y;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// For example, the point (2, 5) hashes to 2 * 31 + 5 = 67.
		return x * 31 + y;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIPoint[" + "x=" + x + ", " + "y=" + y + "]";
	}
}
