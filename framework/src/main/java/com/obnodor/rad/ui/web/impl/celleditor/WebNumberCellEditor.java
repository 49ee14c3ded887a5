/*
 * Keeps the number format pattern, its locale and the alignment of a number cell editor as named
 * properties. No number is parsed or formatted here; the getters cast the stored values back and
 * pass null or ALIGN_DEFAULT as the default.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import java.util.Locale;

import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * A cell editor of the web UI for numbers with a number format.
 */
public class WebNumberCellEditor extends AbstractWebCellEditor implements INumberCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public void setNumberFormat(String pNumberFormat)
	{
		// The pattern is handed to setProperty as given, with no check that it is a valid number
		// format.
		setProperty("numberFormat", pNumberFormat);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getNumberFormat()
	{
		return (String)getProperty("numberFormat", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
		// Null is passed as the default, so this class picks no locale on its own.
		return (Locale)getProperty("locale", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		setProperty("locale", pLocale);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Alignments pass ALIGN_DEFAULT; the setters hand any int to setProperty without a range
		// check.
		return getInt("horizontalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
}	// WebNumberCellEditor
