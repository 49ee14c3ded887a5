/*
 * Returns the JVM's default time zone through a static helper; the private constructor prevents
 * instances.
 */
package com.obnodor.util.type;

import java.util.TimeZone;

/**
 * Time zone helpers.
 */
public final class TimeZoneUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private TimeZoneUtil()
	{
	}
	
	/**
	 * Gets the default time zone.
	 * 
	 * @return the time zone
	 */
	public static TimeZone getDefault()
	{
		return TimeZone.getDefault();
	}
	
}	// TimeZoneUtil
