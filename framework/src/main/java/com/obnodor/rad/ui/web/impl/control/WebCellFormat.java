/*
 * An immutable cell format: the six values are fixed at construction and have no setters.
 * getAsString flattens them into one semicolon-separated string for the client. An unset part
 * becomes an empty field, so the string always has exactly six fields. The background and
 * foreground are written through WebColor, the font and image through asString, and the style as
 * its space-joined names.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebColor;
import com.obnodor.rad.ui.web.impl.WebResource;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.Style;
import jvx.rad.ui.control.ICellFormat;

/**
 * The format of a table cell or editor of the web UI. Its string form
 * <code>background;foreground;font;image;style;leftIndent</code> is sent to the client, and equal formats
 * have equal strings.
 */
public class WebCellFormat extends WebResource implements ICellFormat
{
	/** the background. */
	private final IColor background;
	
	/** the foreground. */
	private final IColor foreground;
	
	/** the font. */
	private final IFont font;
	
	/** the image. */
	private final IImage image;
	
	/** the style. */
	private final Style style;
	
	/** the left indent. */
	private final int leftIndent;
	
	/**
	 * Creates a new instance of <code>WebCellFormat</code>.
	 * 
	 * @param pBackground the background or <code>null</code>
	 * @param pForeground the foreground or <code>null</code>
	 * @param pFont the font or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 * @param pStyle the style or <code>null</code>
	 * @param pLeftIndent the left indent, a negative value for none
	 */
	public WebCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, Style pStyle, int pLeftIndent)
	{
		background = pBackground;
		foreground = pForeground;
		font = pFont;
		image = pImage;
		style = pStyle;
		leftIndent = pLeftIndent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return background;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return foreground;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return font;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return image;
	}
	
	/**
	 * Gets the style.
	 * 
	 * @return the style or <code>null</code>
	 */
	public Style getStyle()
	{
		return style;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getLeftIndent()
	{
		return leftIndent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// For example, a format with only a foreground and indent 4 gives ";<fg>;;;;4". With every
		// value unset and indent -1 the result is five semicolons.
		StringBuilder sb = new StringBuilder();
		
		sb.append(background == null ? "" : WebColor.getAsString(background));
		sb.append(';');
		sb.append(foreground == null ? "" : WebColor.getAsString(foreground));
		sb.append(';');
		sb.append(font == null ? "" : asString(font));
		sb.append(';');
		sb.append(image == null ? "" : asString(image));
		sb.append(';');
		// Several style names are joined with single spaces into one field.
		sb.append(style == null ? "" : String.join(" ", style.getStyleNames()));
		sb.append(';');
		// Only a negative indent is left out; an indent of 0 is written as "0".
		sb.append(leftIndent < 0 ? "" : String.valueOf(leftIndent));
		
		return sb.toString();
	}
	
}	// WebCellFormat
