/*
 * Holds four margin values locally and mirrors every change onto the platform insets once those
 * exist, so the generic object can be used both before and after the factory creates them. The
 * factory builds the platform insets from the current field values. After that, each setter writes
 * the field and also uiResource when it is present. Equality compares the four values against any
 * IInsets implementation.
 */
package jvx.rad.genui;

import jvx.rad.ui.IFactory;
import jvx.rad.ui.IInsets;

/**
 * The <code>UIInsets</code> are generic margins: top, left, bottom and right.
 */
public class UIInsets extends AbstractUIFactoryResource<IInsets> implements IInsets
{
	/** The top. */
	private int top;

	/** The left. */
	private int left;

	/** The bottom. */
	private int bottom;

	/** The right. */
	private int right;

	/**
	 * Creates a new <code>UIInsets</code> with all values 0.
	 */
	public UIInsets()
	{
		this(0, 0, 0, 0);
	}

	/**
	 * Creates a new <code>UIInsets</code>.
	 *
	 * @param pTop the top
	 * @param pLeft the left
	 * @param pBottom the bottom
	 * @param pRight the right
	 */
	public UIInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		top = pTop;
		left = pLeft;
		bottom = pBottom;
		right = pRight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IInsets createUIResource(IFactory pFactory)
	{
		return pFactory.createInsets(top, left, bottom, right);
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

		// uiResource stays null until the platform insets are created; until then the field alone
		// holds the value, and createUIResource later passes it on.
		if (uiResource != null)
		{
			uiResource.setTop(pTop);
		}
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

		if (uiResource != null)
		{
			uiResource.setLeft(pLeft);
		}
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

		if (uiResource != null)
		{
			uiResource.setBottom(pBottom);
		}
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

		if (uiResource != null)
		{
			uiResource.setRight(pRight);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Any IInsets with the same four values counts as equal, including platform insets, so
		// equality does not depend on the class.
		if (pObject instanceof IInsets)
		{
			IInsets other = (IInsets)pObject;

			return other.getTop() == top && other.getLeft() == left && other.getBottom() == bottom && other.getRight() == right;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Top, left and bottom are each multiplied by 31: insets (1, 2, 3, 4) give 31 + 62 + 93 +
		// 4 = 190. Equal insets always produce equal codes.
		return top * 31 + left * 31 + bottom * 31 + right;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIInsets[" + "top=" + top + ", " + "left=" + left + ", " + "bottom=" + bottom + ", " + "right=" + right + "]";
	}
}
