/*
 * Describes a fixed web UI font by name, style bits and size, all set once in the constructor.
 * Equality and hashing both go through the comma-joined string form, so two fonts are equal
 * exactly when name, style and size print the same.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IFont;

/**
 * A font of the web UI. Its string form is <code>name,style,size</code>.
 */
public class WebFont extends WebResource implements IFont
{
	/** the font name. */
	private final String name;
	
	/** the style ({@link #PLAIN}, {@link #BOLD}, {@link #ITALIC}). */
	private final int style;
	
	/** the size. */
	private final int size;
	
	/**
	 * Creates a new instance of <code>WebFont</code>.
	 * 
	 * @param pName the font name
	 * @param pStyle the style
	 * @param pSize the size
	 */
	public WebFont(String pName, int pStyle, int pSize)
	{
		name = pName;
		style = pStyle;
		size = pSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getFamily()
	{
		// The family is the same value as the name; no separate family is kept.
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getStyle()
	{
		return style;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getSize()
	{
		return size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBold()
	{
		// Style is tested as a bit mask, so a style holding both the BOLD and ITALIC bits answers
		// true here and in isItalic.
		return (style & BOLD) == BOLD;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isItalic()
	{
		return (style & ITALIC) == ITALIC;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPlain()
	{
		// This is an exact comparison, not a bit test: any other bit in the style makes the font
		// not plain.
		return style == PLAIN;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// Example: name Arial, style 1 and size 12 give "Arial,1,12"; a null name prints as
		// "null".
		return name + "," + style + "," + size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof WebFont && getAsString().equals(((WebFont)pObject).getAsString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return getAsString().hashCode();
	}
	
}	// WebFont
