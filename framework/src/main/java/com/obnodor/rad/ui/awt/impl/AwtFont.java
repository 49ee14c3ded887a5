/*
 * Adapts a java.awt.Font to IFont. Both constructors end in the AwtResource constructor, which
 * stores the font, and every getter reads that stored font, so an AwtFont never changes after it
 * is created.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Font;

import jvx.rad.ui.IFont;

/**
 * A font backed by {@link Font}.
 */
public class AwtFont extends AwtResource<Font> implements IFont
{
	/**
	 * Creates a font.
	 *
	 * @param pName the name
	 * @param pStyle the style ({@link IFont#PLAIN}, {@link IFont#BOLD}, {@link IFont#ITALIC})
	 * @param pSize the size
	 */
	public AwtFont(String pName, int pStyle, int pSize)
	{
		this(new Font(pName, pStyle, pSize));
	}

	/**
	 * Creates a font for an AWT font.
	 *
	 * @param pFont the AWT font
	 */
	public AwtFont(Font pFont)
	{
		// Unlike the other AWT resources, null is not replaced by a default here. A null font is
		// stored as is, and every getter then fails with a NullPointerException.
		super(pFont);
	}

	/** {@inheritDoc} */
	public String getName()
	{
		return resource.getName();
	}

	/** {@inheritDoc} */
	public String getFamily()
	{
		return resource.getFamily();
	}

	/** {@inheritDoc} */
	public int getStyle()
	{
		return resource.getStyle();
	}

	/** {@inheritDoc} */
	public int getSize()
	{
		return resource.getSize();
	}

	/** {@inheritDoc} */
	public boolean isBold()
	{
		return resource.isBold();
	}

	/** {@inheritDoc} */
	public boolean isItalic()
	{
		return resource.isItalic();
	}

	/** {@inheritDoc} */
	public boolean isPlain()
	{
		return resource.isPlain();
	}
}
