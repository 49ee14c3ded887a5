/*
 * Holds a color as one packed int, with red in the top byte and alpha in the lowest, plus an
 * optional system color name. It turns the color into the hex text that the client receives.
 * Equality and hash code use only the packed value, so two colors with the same value but
 * different system names are equal.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IColor;

/**
 * A color of the web UI, held as RGBA value. Its string form is the CSS-like hex form
 * <code>#rrggbb</code>, or <code>#rrggbbaa</code> if the color is not opaque, followed by
 * <code>;name</code> for a system color.
 */
public class WebColor extends WebResource implements IColor
{
	/** the color as 0xRRGGBBAA. */
	private final int rgba;
	
	/** the system color name or <code>null</code>. */
	private final String systemName;
	
	/**
	 * Creates a new instance of <code>WebColor</code>.
	 * 
	 * @param pRGBA the color as 0xRRGGBBAA
	 */
	public WebColor(int pRGBA)
	{
		this(pRGBA, null);
	}
	
	/**
	 * Creates a new instance of <code>WebColor</code> for a named system color.
	 * 
	 * @param pRGBA the color as 0xRRGGBBAA
	 * @param pSystemName the system color name or <code>null</code>
	 */
	public WebColor(int pRGBA, String pSystemName)
	{
		rgba = pRGBA;
		systemName = pSystemName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getRed()
	{
		// The unsigned shift keeps the top byte positive: 0xFF8000C0 gives 255 for red rather than
		// a negative number.
		return (rgba >>> 24) & 0xFF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getGreen()
	{
		return (rgba >>> 16) & 0xFF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getBlue()
	{
		return (rgba >>> 8) & 0xFF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getAlpha()
	{
		return rgba & 0xFF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getRGBA()
	{
		return rgba;
	}
	
	/**
	 * Gets the system color name.
	 * 
	 * @return the name or <code>null</code> for a plain color
	 */
	public String getSystemName()
	{
		return systemName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		String sColor = toHex(getRed()) + toHex(getGreen()) + toHex(getBlue());
		
		// Alpha is written only when the color is not fully opaque: 0x11223344 gives #11223344,
		// while 0x112233FF gives #112233.
		if (getAlpha() != 0xFF)
		{
			sColor += toHex(getAlpha());
		}
		
		// a system color tells its name, so the client can use its own value for it
		if (systemName != null)
		{
			return "#" + sColor + ";" + systemName;
		}
		
		return "#" + sColor;
	}
	
	/**
	 * Gets the string form of any color.
	 * 
	 * @param pColor the color
	 * @return the hex form <code>#rrggbb[aa]</code> or <code>null</code> for <code>null</code>
	 */
	public static String getAsString(IColor pColor)
	{
		if (pColor == null)
		{
			return null;
		}
		
		if (pColor instanceof WebColor)
		{
			return ((WebColor)pColor).getAsString();
		}
		
		// Any other color is rebuilt from its RGBA value alone, so its string never carries a
		// system name.
		return new WebColor(pColor.getRGBA()).getAsString();
	}
	
	/**
	 * Formats a color part with two hex digits.
	 * 
	 * @param pValue the value 0..255
	 * @return the hex digits
	 */
	private static String toHex(int pValue)
	{
		String sHex = Integer.toHexString(pValue);
		
		// Single digits are padded: 10 gives "a" from toHexString, which becomes "0a", so each
		// part always has two digits.
		return sHex.length() < 2 ? "0" + sHex : sHex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof WebColor && ((WebColor)pObject).rgba == rgba;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return rgba;
	}
	
}	// WebColor
