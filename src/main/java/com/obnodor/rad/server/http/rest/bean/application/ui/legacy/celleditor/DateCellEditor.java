/*
 * Describes a date editor by a format pattern, a language code and a time zone id, all held as
 * strings. The inherited constructor sets the kind to DateCellEditor, and nothing here parses or
 * validates the three values.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

/**
 * The <code>DateCellEditor</code> describes a date editor of a legacy client.
 */
public class DateCellEditor extends CellEditor
{
	/** date format pattern. */
	private String dateFormat;
	
	/** language code. */
	private String languageCode;
	
	/** time zone id. */
	private String timeZoneCode;
	
	/**
	 * Initializes a new instance of <code>DateCellEditor</code>.
	 */
	public DateCellEditor()
	{
	}
	
	/**
	 * Sets the date format pattern.
	 * 
	 * @param pDateFormat the date format pattern
	 */
	public void setDateFormat(String pDateFormat)
	{
		// The pattern is stored as text without being checked against any formatter.
		dateFormat = pDateFormat;
	}
	
	/**
	 * Gets the date format pattern.
	 * 
	 * @return the date format pattern
	 */
	public String getDateFormat()
	{
		return dateFormat;
	}
	
	/**
	 * Sets the language code.
	 * 
	 * @param pLanguageCode the language code
	 */
	public void setLanguageCode(String pLanguageCode)
	{
		// Kept as a plain code string rather than a Locale object; null is stored as given.
		languageCode = pLanguageCode;
	}
	
	/**
	 * Gets the language code.
	 * 
	 * @return the language code
	 */
	public String getLanguageCode()
	{
		return languageCode;
	}
	
	/**
	 * Sets the time zone id.
	 * 
	 * @param pTimeZoneCode the time zone id
	 */
	public void setTimeZoneCode(String pTimeZoneCode)
	{
		// Kept as a string id rather than a TimeZone object, so a null or unknown id is stored as
		// given.
		timeZoneCode = pTimeZoneCode;
	}
	
	/**
	 * Gets the time zone id.
	 * 
	 * @return the time zone id
	 */
	public String getTimeZoneCode()
	{
		return timeZoneCode;
	}

}	// DateCellEditor
