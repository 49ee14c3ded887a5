/*
 * Adapts a mutable java.awt.Insets to IInsets: each getter and setter reads or writes one field of
 * the wrapped object directly.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Insets;

import jvx.rad.ui.IInsets;

/**
 * Insets backed by {@link Insets}.
 */
public class AwtInsets extends AwtResource<Insets> implements IInsets
{
	/**
	 * Creates insets.
	 *
	 * @param pTop the top inset
	 * @param pLeft the left inset
	 * @param pBottom the bottom inset
	 * @param pRight the right inset
	 */
	public AwtInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		this(new Insets(pTop, pLeft, pBottom, pRight));
	}

	/**
	 * Creates insets for AWT insets.
	 *
	 * @param pInsets the AWT insets
	 */
	public AwtInsets(Insets pInsets)
	{
		// A null argument becomes zero insets, so the getters and setters never meet a null
		// resource.
		super(pInsets == null ? new Insets(0, 0, 0, 0) : pInsets);
	}

	/** {@inheritDoc} */
	public int getTop()
	{
		return resource.top;
	}

	/** {@inheritDoc} */
	public void setTop(int pTop)
	{
		// Setters write into the wrapped Insets itself. A change shows at once through
		// getResource() and changes equals and hashCode, so don't change insets that are used as
		// keys of a hash map.
		resource.top = pTop;
	}

	/** {@inheritDoc} */
	public int getLeft()
	{
		return resource.left;
	}

	/** {@inheritDoc} */
	public void setLeft(int pLeft)
	{
		resource.left = pLeft;
	}

	/** {@inheritDoc} */
	public int getBottom()
	{
		return resource.bottom;
	}

	/** {@inheritDoc} */
	public void setBottom(int pBottom)
	{
		resource.bottom = pBottom;
	}

	/** {@inheritDoc} */
	public int getRight()
	{
		return resource.right;
	}

	/** {@inheritDoc} */
	public void setRight(int pRight)
	{
		resource.right = pRight;
	}
}
