/*
 * Extends the AWT BorderLayout with margins that are added to the preferred and minimum sizes and
 * kept free inside the container's insets during layout. layoutContainer does the placement
 * itself: north and south take the full inner width at their preferred heights, east and west the
 * height left between them at their preferred widths, and center the rest. Each gap follows only a
 * visible side component. Components are found by the inherited getLayoutComponent, so they are
 * added with the usual BorderLayout constants.
 */
package com.obnodor.rad.ui.swing.ext.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A border layout with margins around the laid out area.
 */
public class JVxBorderLayout extends BorderLayout
{
	/** the margins. */
	private Insets margins = new Insets(0, 0, 0, 0);

	/**
	 * Creates a border layout without gaps and margins.
	 */
	public JVxBorderLayout()
	{
		this(0, 0);
	}

	/**
	 * Creates a border layout with gaps.
	 *
	 * @param pHorizontalGap the horizontal gap
	 * @param pVerticalGap the vertical gap
	 */
	public JVxBorderLayout(int pHorizontalGap, int pVerticalGap)
	{
		super(pHorizontalGap, pVerticalGap);
	}

	/**
	 * Sets the margins.
	 *
	 * @param pMargins the margins, <code>null</code> for none
	 */
	public void setMargins(Insets pMargins)
	{
		margins = pMargins == null ? new Insets(0, 0, 0, 0) : (Insets)pMargins.clone();
	}

	/**
	 * Gets the margins.
	 *
	 * @return the margins
	 */
	public Insets getMargins()
	{
		return (Insets)margins.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension preferredLayoutSize(Container pTarget)
	{
		Dimension size = super.preferredLayoutSize(pTarget);

		// E.g. a size of 100x50 from the super class with margins of 5 on every side gives 110x60.
		return new Dimension(size.width + margins.left + margins.right, size.height + margins.top + margins.bottom);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension minimumLayoutSize(Container pTarget)
	{
		Dimension size = super.minimumLayoutSize(pTarget);

		return new Dimension(size.width + margins.left + margins.right, size.height + margins.top + margins.bottom);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void layoutContainer(Container pTarget)
	{
		// The tree lock keeps the children and their sizes stable while they are placed.
		synchronized (pTarget.getTreeLock())
		{
			Insets insets = pTarget.getInsets();

			int top = insets.top + margins.top;
			// bottom and right are end coordinates that shrink as side components are placed; top
			// and left grow.
			int bottom = pTarget.getHeight() - insets.bottom - margins.bottom;
			int left = insets.left + margins.left;
			int right = pTarget.getWidth() - insets.right - margins.right;

			Component north = getLayoutComponent(pTarget, NORTH);
			Component south = getLayoutComponent(pTarget, SOUTH);
			Component east = getLayoutComponent(pTarget, EAST);
			Component west = getLayoutComponent(pTarget, WEST);
			Component center = getLayoutComponent(pTarget, CENTER);

			// North is placed before the others, so it takes the full inner width, and east and
			// west start below it.
			if (north != null && north.isVisible())
			{
				int height = north.getPreferredSize().height;

				// Math.max(0, ...) keeps the width from going negative when insets and margins are
				// wider than the container.
				north.setBounds(left, top, Math.max(0, right - left), height);
				// E.g. top 0, north height 20 and a vertical gap of 5 move top to 25; a hidden
				// north adds no gap.
				top += height + getVgap();
			}
			if (south != null && south.isVisible())
			{
				int height = south.getPreferredSize().height;

				// South sits on the current bottom, which is the container height minus insets and
				// margin.
				south.setBounds(left, bottom - height, Math.max(0, right - left), height);
				bottom -= height + getVgap();
			}
			// East and west use top and bottom as already shrunk by north and south, so they lie
			// between them.
			if (east != null && east.isVisible())
			{
				int width = east.getPreferredSize().width;

				east.setBounds(right - width, top, width, Math.max(0, bottom - top));
				// E.g. right 200, east width 30 and a horizontal gap of 5 leave right at 165 for
				// center.
				right -= width + getHgap();
			}
			if (west != null && west.isVisible())
			{
				int width = west.getPreferredSize().width;

				west.setBounds(left, top, width, Math.max(0, bottom - top));
				left += width + getHgap();
			}
			if (center != null && center.isVisible())
			{
				// Center gets whatever is left, never a negative size; if it is hidden, the space
				// stays empty.
				center.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
			}
		}
	}
}
