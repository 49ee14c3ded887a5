/*
 * Wraps a java.awt.Color as the toolkit-neutral IColor, and each component getter reads straight
 * from the color held by the AwtResource base.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Color;

import jvx.rad.ui.IColor;

/**
 * A color backed by {@link Color}.
 */
public class AwtColor extends AwtResource<Color> implements IColor
{
	/**
	 * Creates a color from an RGBA value (alpha in the highest byte, as {@link Color#getRGB()}).
	 *
	 * @param pRGBA the value
	 */
	public AwtColor(int pRGBA)
	{
		// The true flag keeps the alpha byte, so 0x80FF0000 gives red with alpha 128 rather than
		// an opaque red.
		this(new Color(pRGBA, true));
	}

	/**
	 * Creates a color for an AWT color.
	 *
	 * @param pColor the AWT color
	 */
	public AwtColor(Color pColor)
	{
		super(pColor);
	}

	/** {@inheritDoc} */
	public int getRed()
	{
		return resource.getRed();
	}

	/** {@inheritDoc} */
	public int getGreen()
	{
		return resource.getGreen();
	}

	/** {@inheritDoc} */
	public int getBlue()
	{
		return resource.getBlue();
	}

	/** {@inheritDoc} */
	public int getAlpha()
	{
		return resource.getAlpha();
	}

	/** {@inheritDoc} */
	public int getRGBA()
	{
		// Returns the packed ARGB value of Color.getRGB, with alpha in bits 24 to 31, in the same
		// layout the int constructor accepts.
		return resource.getRGB();
	}
}
