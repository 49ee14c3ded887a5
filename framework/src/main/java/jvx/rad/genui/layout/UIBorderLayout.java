/*
 * Wraps a platform border layout created by the factory; constraints are Strings naming the border
 * area, and both gaps are forwarded to the platform layout with no state kept here.
 */
package jvx.rad.genui.layout;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UILayout;
import jvx.rad.ui.layout.IBorderLayout;

/**
 * The <code>UIBorderLayout</code> places components at the borders ({@link #NORTH}, {@link #SOUTH},
 * {@link #WEST}, {@link #EAST}) and in the {@link #CENTER}, which gets the remaining space.
 */
public class UIBorderLayout extends UILayout<IBorderLayout, String> implements IBorderLayout
{
	/**
	 * Creates a new <code>UIBorderLayout</code>.
	 */
	public UIBorderLayout()
	{
		// The factory in use at construction time fixes the platform layout.
		super(UIFactoryManager.getFactory().createBorderLayout());
	}

	/**
	 * Creates a new <code>UIBorderLayout</code> with gaps.
	 *
	 * @param pHorizontalGap the horizontal gap between components
	 * @param pVerticalGap the vertical gap between components
	 */
	public UIBorderLayout(int pHorizontalGap, int pVerticalGap)
	{
		this();

		// Gaps are applied after the no-argument constructor has created the platform layout,
		// through the same setters that callers use.
		setHorizontalGap(pHorizontalGap);
		setVerticalGap(pVerticalGap);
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
}
