/*
 * Holds a mutable width and height and, once the platform dimension exists, keeps it in step with
 * every change.
 */
package jvx.rad.genui;

import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;

/**
 * The <code>UIDimension</code> is a generic width and height.
 */
public class UIDimension extends AbstractUIFactoryResource<IDimension> implements IDimension
{
	/** The width. */
	private int width;

	/** The height. */
	private int height;

	/**
	 * Creates a new <code>UIDimension</code>.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public UIDimension(int pWidth, int pHeight)
	{
		width = pWidth;
		height = pHeight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IDimension createUIResource(IFactory pFactory)
	{
		return pFactory.createDimension(width, height);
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

		// Before the platform dimension exists there is nothing to update; createUIResource builds
		// it later from the current fields.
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
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Any IDimension of the same size is equal, platform dimensions too.
		if (pObject instanceof IDimension)
		{
			IDimension other = (IDimension)pObject;

			return other.getWidth() == width && other.getHeight() == height;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Example: 10 by 20 gives 10 * 31 + 20 = 330. Both values can change, so a dimension used
		// as a hash key must not be changed while it is kept there.
		return width * 31 + height;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIDimension[" + "width=" + width + ", " + "height=" + height + "]";
	}
}
