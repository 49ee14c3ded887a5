/*
 * Holds a fixed set of cell styling values: background, foreground, font, image and left indent.
 * They are set once by the constructor and returned unchanged by the getters. Any of the object
 * values may be null, and the constructor stores each one as given, with no checks or defaults.
 */
package com.obnodor.rad.ui.swing.impl.control;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.ICellFormat;

/**
 * The format of a cell: background, foreground, font, image and left indent.
 */
public class SwingCellFormat implements ICellFormat
{
	/** the background. */
	private final IColor background;

	/** the foreground. */
	private final IColor foreground;

	/** the font. */
	private final IFont font;

	/** the image. */
	private final IImage image;

	/** the left indent. */
	private final int leftIndent;

	/**
	 * Creates a cell format.
	 *
	 * @param pBackground the background or <code>null</code>
	 * @param pForeground the foreground or <code>null</code>
	 * @param pFont the font or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 * @param pLeftIndent the left indent
	 */
	public SwingCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent)
	{
		background = pBackground;
		foreground = pForeground;
		font = pFont;
		image = pImage;
		// The indent is stored as given, with no check of its sign or range.
		leftIndent = pLeftIndent;
	}

	/** {@inheritDoc} */
	public Object getResource()
	{
		// The format has no separate toolkit object behind it, so it serves as its own resource.
		return this;
	}

	/** {@inheritDoc} */
	public IColor getBackground()
	{
		return background;
	}

	/** {@inheritDoc} */
	public IColor getForeground()
	{
		return foreground;
	}

	/** {@inheritDoc} */
	public IFont getFont()
	{
		return font;
	}

	/** {@inheritDoc} */
	public IImage getImage()
	{
		return image;
	}

	/** {@inheritDoc} */
	public int getLeftIndent()
	{
		return leftIndent;
	}
}
