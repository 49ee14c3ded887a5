/*
 * Keeps the settings of a date cell editor as named properties: the date format pattern, its
 * locale and time zone, the popup size, whether the popup opens by itself, and the alignment.
 * Nothing here parses or formats a date; the getters only cast the stored values back and pass a
 * default.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import java.util.Locale;
import java.util.TimeZone;

import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.IDateCellEditor;

/**
 * A cell editor of the web UI for dates with a date format.
 */
public class WebDateCellEditor extends AbstractWebCellEditor implements IDateCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		// Null is passed as the default for time zone and locale, so this class picks neither the
		// server's zone nor its locale on its own.
		return (TimeZone)getProperty("timeZone", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		setProperty("timeZone", pTimeZone);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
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
	public String getDateFormat()
	{
		// The pattern is stored as given and not checked here, so an invalid pattern is not
		// rejected at this point.
		return (String)getProperty("dateFormat", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDateFormat(String pDateFormat)
	{
		setProperty("dateFormat", pDateFormat);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension getPopupSize()
	{
		// The popup size also has null as its default, so no size is assumed unless one is set.
		return (IDimension)getProperty("popupSize", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPopupSize(IDimension pPopupSize)
	{
		setProperty("popupSize", pPopupSize);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoOpenPopup()
	{
		// The popup does not open by itself unless switched on: false is the default passed.
		return getBoolean("autoOpenPopup", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		setProperty("autoOpenPopup", pAutoOpenPopup);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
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
	
}	// WebDateCellEditor
