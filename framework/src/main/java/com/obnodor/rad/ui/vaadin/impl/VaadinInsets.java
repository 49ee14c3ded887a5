/*
 * Holds four mutable pixel distances for the web UI and serves as its own platform resource, so
 * getResource returns this object. toCss renders the values in CSS padding order. equals and
 * hashCode compare by value, so insets from any IInsets implementation with the same four numbers
 * count as equal.
 */
package com.obnodor.rad.ui.vaadin.impl;

import jvx.rad.ui.IInsets;

/**
 * The web implementation of {@link IInsets}: four distances in pixels. The resource is the insets
 * object itself; layouts turn it into CSS padding.
 */
public class VaadinInsets implements IInsets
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
	 * Creates new insets.
	 *
	 * @param pTop the top inset
	 * @param pLeft the left inset
	 * @param pBottom the bottom inset
	 * @param pRight the right inset
	 */
	public VaadinInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		top = pTop;
		left = pLeft;
		bottom = pBottom;
		right = pRight;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return this;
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
	 * Gets the insets as CSS padding value (top right bottom left).
	 *
	 * @return e.g. <code>5px 10px 5px 3px</code>
	 */
	public String toCss()
	{
		// CSS shorthand order is top, right, bottom, left, unlike the constructor's top, left,
		// bottom, right; new VaadinInsets(1, 2, 3, 4) gives "1px 4px 3px 2px".
		return top + "px " + right + "px " + bottom + "px " + left + "px";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof IInsets)
		{
			IInsets ins = (IInsets)pObject;

			return ins.getTop() == top && ins.getLeft() == left && ins.getBottom() == bottom && ins.getRight() == right;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Folds the four values in the same order that equals compares them; for (1, 2, 3, 4) this
		// is ((1*31+2)*31+3)*31+4 = 31810.
		return ((top * 31 + left) * 31 + bottom) * 31 + right;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[top=" + top + ",left=" + left + ",bottom=" + bottom + ",right=" + right + "]";
	}

}	// VaadinInsets
