/*
 * Paints a wrapped border unchanged, while getBorderInsets reports separately set insets, so the
 * component's content area can differ from the space the wrapped border would reserve. Insets are
 * copied on the way in and out, so changing an Insets object after passing it or reading it does
 * not change this border. A null wrapped border paints nothing, is not opaque and reports zero
 * insets unless paint insets are set.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A border that paints a wrapped border but reports other insets (the paint insets) to the component,
 * e.g. a text field border around a component that needs no padding.
 */
public class WrappedInsetsBorder implements Border
{
	/** the wrapped border. */
	private final Border border;

	/** the insets reported instead of the wrapped border's insets, or <code>null</code>. */
	private Insets paintInsets;

	/**
	 * Creates a border that wraps the given border.
	 *
	 * @param pBorder the border
	 */
	public WrappedInsetsBorder(Border pBorder)
	{
		border = pBorder;
	}

	/**
	 * Sets the insets reported to the component.
	 *
	 * @param pInsets the insets, <code>null</code> for the wrapped border's insets
	 */
	public void setPaintInsets(Insets pInsets)
	{
		// The copy keeps a later change to the caller's Insets object from changing the reported
		// insets.
		paintInsets = pInsets == null ? null : (Insets)pInsets.clone();
	}

	/**
	 * Gets the insets reported to the component.
	 *
	 * @return the insets or <code>null</code>
	 */
	public Insets getPaintInsets()
	{
		return paintInsets == null ? null : (Insets)paintInsets.clone();
	}

	/**
	 * Gets the wrapped border.
	 *
	 * @return the border
	 */
	public Border getBorder()
	{
		return border;
	}

	/**
	 * {@inheritDoc}
	 */
	public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight)
	{
		if (border != null)
		{
			border.paintBorder(pComponent, pGraphics, pX, pY, pWidth, pHeight);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Insets getBorderInsets(Component pComponent)
	{
		if (paintInsets != null)
		{
			// A new copy on each call, so a caller that changes the returned object does not
			// change this border.
			return (Insets)paintInsets.clone();
		}

		// Without paint insets the wrapped border's own insets are reported, i.e. the border
		// behaves exactly like the wrapped one.
		return border == null ? new Insets(0, 0, 0, 0) : border.getBorderInsets(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderOpaque()
	{
		return border != null && border.isBorderOpaque();
	}
}
