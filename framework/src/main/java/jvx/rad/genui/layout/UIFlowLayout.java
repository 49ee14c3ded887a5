/*
 * Wraps a platform flow layout created by the factory and forwards orientation, component
 * alignment, gaps, wrapping and alignments to it. Components take any Object as constraints, which
 * this class never inspects, and every setting lives in the platform layout, not here.
 */
package jvx.rad.genui.layout;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UILayout;
import jvx.rad.ui.layout.IFlowLayout;

/**
 * The <code>UIFlowLayout</code> places components in a row or a column, in add order.
 */
public class UIFlowLayout extends UILayout<IFlowLayout, Object> implements IFlowLayout
{
	/**
	 * Creates a new horizontal <code>UIFlowLayout</code>.
	 */
	public UIFlowLayout()
	{
		// No orientation is set here, so the platform layout's default applies.
		super(UIFactoryManager.getFactory().createFlowLayout());
	}

	/**
	 * Creates a new <code>UIFlowLayout</code> with an orientation.
	 *
	 * @param pOrientation {@link #HORIZONTAL} or {@link #VERTICAL}
	 */
	public UIFlowLayout(int pOrientation)
	{
		this();

		// The orientation is set after the no-argument constructor has created the platform
		// layout, and it is not checked against HORIZONTAL or VERTICAL before it reaches that
		// layout.
		setOrientation(pOrientation);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return uiResource.getOrientation();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		uiResource.setOrientation(pOrientation);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getComponentAlignment()
	{
		return uiResource.getComponentAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setComponentAlignment(int pComponentAlignment)
	{
		uiResource.setComponentAlignment(pComponentAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return uiResource.getHorizontalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		uiResource.setHorizontalGap(pHorizontalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return uiResource.getVerticalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		uiResource.setVerticalGap(pVerticalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoWrap()
	{
		return uiResource.isAutoWrap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoWrap(boolean pAutoWrap)
	{
		// Wrapping and the alignments are plain pass-through properties; their effect is decided
		// by the platform layout alone.
		uiResource.setAutoWrap(pAutoWrap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
