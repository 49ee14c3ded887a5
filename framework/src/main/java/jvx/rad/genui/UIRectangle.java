/*
 * Holds a location and size locally and mirrors setter changes onto the platform rectangle once it
 * exists. Equality compares all four values against any IRectangle. The static intersection works
 * on any two IRectangle values and always returns a new UIRectangle.
 */
package jvx.rad.genui;

import jvx.rad.ui.IFactory;
import jvx.rad.ui.IRectangle;

/**
 * The <code>UIRectangle</code> is a generic location and size.
 */
public class UIRectangle extends AbstractUIFactoryResource<IRectangle> implements IRectangle
{
	/** The x. */
	private int x;

	/** The y. */
	private int y;

	/** The width. */
	private int width;

	/** The height. */
	private int height;

	/**
	 * Creates a new <code>UIRectangle</code> with all values 0.
	 */
	public UIRectangle()
	{
		this(0, 0, 0, 0);
	}

	/**
	 * Creates a new <code>UIRectangle</code>.
	 *
	 * @param pX the x
	 * @param pY the y
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public UIRectangle(int pX, int pY, int pWidth, int pHeight)
	{
		x = pX;
		y = pY;
		width = pWidth;
		height = pHeight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IRectangle createUIResource(IFactory pFactory)
	{
		return pFactory.createRectangle(x, y, width, height);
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

		// Until the platform rectangle is created, only the field changes, and createUIResource
		// later uses it.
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

		if (uiResource != null)
		{
			uiResource.setWidth(pWidth);
		}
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

		if (uiResource != null)
		{
			uiResource.setHeight(pHeight);
		}
	}

	/**
	 * Gets the intersection of two rectangles.
	 *
	 * @param pFirst the first rectangle
	 * @param pSecond the second rectangle
	 * @return the intersection; its width or height is 0 if the rectangles do not intersect
	 */
	public static IRectangle intersection(IRectangle pFirst, IRectangle pSecond)
	{
		// Example: (0,0,10,10) and (5,5,10,10) give x1 = 5, y1 = 5, x2 = min(10, 15) = 10, y2 =
		// 10, so the result is (5,5,5,5). For (0,0,2,2) and (5,5,2,2), x1 = 5 and x2 = 2.
		int x1 = Math.max(pFirst.getX(), pSecond.getX());
		int y1 = Math.max(pFirst.getY(), pSecond.getY());
		int x2 = Math.min(pFirst.getX() + pFirst.getWidth(), pSecond.getX() + pSecond.getWidth());
		int y2 = Math.min(pFirst.getY() + pFirst.getHeight(), pSecond.getY() + pSecond.getHeight());

		// Negative spans are clamped to 0, so rectangles that do not overlap yield a zero-size
		// rectangle at (x1, y1) instead of a negative size; in the second example that is
		// (5,5,0,0).
		return new UIRectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof IRectangle)
		{
			IRectangle other = (IRectangle)pObject;

			return other.getX() == x && other.getY() == y && other.getWidth() == width && other.getHeight() == height;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// For example, (1, 2, 3, 4) hashes to 31 + 62 + 93 + 4 = 190.
		return x * 31 + y * 31 + width * 31 + height;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIRectangle[" + "x=" + x + ", " + "y=" + y + ", " + "width=" + width + ", " + "height=" + height + "]";
	}
}
