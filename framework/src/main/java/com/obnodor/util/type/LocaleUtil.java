/*
 * Wraps the JVM default locale and extracts the lower-case language part from a locale text.
 */
package com.obnodor.util.type;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private LocaleUtil()
	{
	}
	
	/**
	 * Gets the default locale.
	 * 
	 * @return the locale
	 */
	public static Locale getDefault()
	{
		return Locale.getDefault();
	}
	
	/**
	 * Gets the language code of a locale text, e.g. <code>de</code> for <code>de_AT</code> or <code>de-AT</code>.
	 * 
	 * @param pLocale the locale text
	 * @return the language code, or <code>null</code> for <code>null</code>
	 */
	public static String getLanguage(String pLocale)
	{
		if (pLocale == null)
		{
			return null;
		}
		
		String sLocale = pLocale.trim();
		
		// The underscore is tried first, then the hyphen. Text without either, e.g. EN, is
		// returned whole in lower case, and a blank text gives an empty string.
		int iPos = sLocale.indexOf('_');
		
		if (iPos < 0)
		{
			iPos = sLocale.indexOf('-');
		}
		
		return (iPos < 0 ? sLocale : sLocale.substring(0, iPos)).toLowerCase();
	}
	
}	// LocaleUtil
