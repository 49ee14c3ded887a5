package jvx.rad.ui.celleditor;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The <code>IDateCellEditor</code> edits a date with a text field and a calendar popup.
 */
public interface IDateCellEditor extends IComboCellEditor
{
	/**
	 * Gets the date pattern, as used by <code>java.text.SimpleDateFormat</code> (<code>null</code> for the default pattern of the locale).
	 * 
	 * @return the date pattern, as used by <code>java.text.SimpleDateFormat</code> (<code>null</code> for the default pattern of the locale)
	 */
	public String getDateFormat();

	/**
	 * Sets the date pattern, as used by <code>java.text.SimpleDateFormat</code> (<code>null</code> for the default pattern of the locale).
	 * 
	 * @param pDateFormat the date format
	 */
	public void setDateFormat(String pDateFormat);

	/**
	 * Gets the locale (<code>null</code> for the default locale).
	 * 
	 * @return the locale (<code>null</code> for the default locale)
	 */
	public Locale getLocale();

	/**
	 * Sets the locale (<code>null</code> for the default locale).
	 * 
	 * @param pLocale the locale
	 */
	public void setLocale(Locale pLocale);

	/**
	 * Gets the time zone (<code>null</code> for the default time zone).
	 * 
	 * @return the time zone (<code>null</code> for the default time zone)
	 */
	public TimeZone getTimeZone();

	/**
	 * Sets the time zone (<code>null</code> for the default time zone).
	 * 
	 * @param pTimeZone the time zone
	 */
	public void setTimeZone(TimeZone pTimeZone);
}
