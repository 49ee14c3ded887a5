/*
 * The class serves two uses. An instance holds a pattern, a locale and a strict flag for
 * formatting and parsing, while the static methods add to, compare and truncate dates. A null
 * pattern or locale is resolved on each call, to the locale's medium date-time pattern and to
 * LocaleUtil.getDefault(). All static calculations go through calendar(), so they use the time
 * zone from TimeZoneUtil and the locale from LocaleUtil.
 */
package com.obnodor.util.type;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses dates with a pattern, and offers static date calculations.
 */
public class DateUtil
{
	/** the milliseconds of a second. */
	private static final long SECOND = 1000L;
	
	/** the milliseconds of a minute. */
	private static final long MINUTE = 60 * SECOND;
	
	/** the milliseconds of an hour. */
	private static final long HOUR = 60 * MINUTE;
	
	/** the milliseconds of a day. */
	private static final long DAY = 24 * HOUR;
	
	/** the pattern, <code>null</code> for the default date time pattern. */
	private String datePattern;
	
	/** the locale. */
	private Locale locale;
	
	/** whether parsing requires the whole text to match the pattern. */
	private boolean strictFormatCheck = false;
	
	/**
	 * Creates a formatter with the default date time pattern.
	 */
	public DateUtil()
	{
		this(null, null);
	}
	
	/**
	 * Creates a formatter.
	 * 
	 * @param pDatePattern the pattern, <code>null</code> for the default date time pattern
	 */
	public DateUtil(String pDatePattern)
	{
		this(pDatePattern, null);
	}
	
	/**
	 * Creates a formatter.
	 * 
	 * @param pDatePattern the pattern, <code>null</code> for the default date time pattern
	 * @param pLocale the locale, <code>null</code> for the default
	 */
	public DateUtil(String pDatePattern, Locale pLocale)
	{
		datePattern = pDatePattern;
		locale = pLocale;
	}
	
	/**
	 * Gets the pattern.
	 * 
	 * @return the pattern in use
	 */
	public String getDatePattern()
	{
		// A null pattern follows this instance's locale, so a DateUtil built for a given locale
		// gets that locale's medium date-time pattern rather than the global one.
		return datePattern != null ? datePattern : getDefaultDateTimePattern(getLocale());
	}
	
	/**
	 * Sets the pattern.
	 * 
	 * @param pDatePattern the pattern, <code>null</code> for the default date time pattern
	 */
	public void setDatePattern(String pDatePattern)
	{
		datePattern = pDatePattern;
	}
	
	/**
	 * Sets whether parsing requires the whole text to match the pattern.
	 * 
	 * @param pStrict <code>true</code> for strict parsing
	 */
	public void setStrictFormatCheck(boolean pStrict)
	{
		strictFormatCheck = pStrict;
	}
	
	/**
	 * Formats a date.
	 * 
	 * @param pDate the date (or a number of milliseconds)
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public String format(Object pDate)
	{
		Date date = toDate(pDate);
		
		if (date == null)
		{
			return null;
		}
		
		// A new SimpleDateFormat per call means no format object is shared between calls or
		// threads, and pattern changes apply at once. toDate accepts Date, Number and Calendar.
		return new SimpleDateFormat(getDatePattern(), getLocale()).format(date);
	}
	
	/**
	 * Parses a date.
	 * 
	 * @param pText the text
	 * @return the date, or <code>null</code> for an empty text
	 * @throws ParseException if the text doesn't fit to the pattern
	 */
	public Date parse(String pText) throws ParseException
	{
		if (StringUtil.isEmpty(pText))
		{
			return null;
		}
		
		SimpleDateFormat format = new SimpleDateFormat(getDatePattern(), getLocale());
		// Strict mode turns off lenient field rollover, so 32.01.2020 is rejected instead of
		// becoming 1 February. It also requires the whole trimmed text to be consumed.
		format.setLenient(!strictFormatCheck);
		
		String sText = pText.trim();
		
		ParsePosition pos = new ParsePosition(0);
		
		Date date = format.parse(sText, pos);
		
		// Non-strict parsing accepts trailing text: with pattern dd.MM.yyyy, "01.02.2020x" parses
		// to 1 February, while strict mode throws with offset 10, the index where parsing stopped.
		if (date == null || (strictFormatCheck && pos.getIndex() != sText.length()))
		{
			// The offset is the error index when the parser set one, else the position where it
			// stopped.
			throw new ParseException("Unparseable date: \"" + pText + "\" (" + getDatePattern() + ")", 
					                 pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		}
		
		return date;
	}
	
	/**
	 * Gets the locale.
	 * 
	 * @return the locale
	 */
	private Locale getLocale()
	{
		return locale != null ? locale : LocaleUtil.getDefault();
	}
	
	//****************************************************************
	// Static
	//****************************************************************
	
	/**
	 * Formats a date with a pattern.
	 * 
	 * @param pDate the date, a number of milliseconds, or a calendar
	 * @param pPattern the pattern
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public static String format(Object pDate, String pPattern)
	{
		// A null pattern falls back to the default date-time pattern, as in the constructor.
		return new DateUtil(pPattern).format(pDate);
	}
	
	/**
	 * Gets the current date and time.
	 * 
	 * @return the date
	 */
	public static Date getCurrentDate()
	{
		return new Date();
	}
	
	/**
	 * Gets the current date and time as timestamp.
	 * 
	 * @return the timestamp
	 */
	public static Timestamp getCurrentTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * Gets the medium date pattern of the default locale.
	 * 
	 * @return the pattern
	 */
	public static String getDefaultDatePattern()
	{
		return pattern(DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleUtil.getDefault()));
	}
	
	/**
	 * Gets the short date pattern of the default locale.
	 * 
	 * @return the pattern
	 */
	public static String getDefaultDateShortPattern()
	{
		return pattern(DateFormat.getDateInstance(DateFormat.SHORT, LocaleUtil.getDefault()));
	}
	
	/**
	 * Gets the medium date time pattern of the default locale.
	 * 
	 * @return the pattern
	 */
	public static String getDefaultDateTimePattern()
	{
		return getDefaultDateTimePattern(LocaleUtil.getDefault());
	}
	
	/**
	 * Gets the short date time pattern of the default locale.
	 * 
	 * @return the pattern
	 */
	public static String getDefaultDateTimeShortPattern()
	{
		return pattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleUtil.getDefault()));
	}
	
	/**
	 * Gets the medium time pattern of the default locale.
	 * 
	 * @return the pattern
	 */
	public static String getDefaultTimePattern()
	{
		return pattern(DateFormat.getTimeInstance(DateFormat.MEDIUM, LocaleUtil.getDefault()));
	}
	
	/**
	 * Adds years; a fraction is added as part of 12 months.
	 * 
	 * @param pDate the date
	 * @param pYears the years
	 * @return the new date
	 */
	public static Date addYears(Date pDate, double pYears)
	{
		// Years become months so the same fraction rule applies: 1.5 years is 18 months.
		return addMonths(pDate, pYears * 12);
	}
	
	/**
	 * Adds months; a fraction is added as part of the length of the following month.
	 * 
	 * @param pDate the date
	 * @param pMonths the months
	 * @return the new date
	 */
	public static Date addMonths(Date pDate, double pMonths)
	{
		Calendar cal = calendar(pDate);
		
		// The cast truncates toward zero, so for -1.5 the whole part is -1 and the fraction is
		// -0.5, and both move the date backwards.
		int iMonths = (int)pMonths;
		// Calendar clamps the day to the target month: 31 January plus one month is 28 February in
		// a common year.
		cal.add(Calendar.MONTH, iMonths);
		
		double dFraction = pMonths - iMonths;
		
		if (dFraction != 0)
		{
			// The fraction is scaled by the length of the month reached after adding the whole
			// months. For example, 31 January plus 1.5 months gives 28 February plus 0.5 × 28
			// days, which is 14 March in a common year.
			long lDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			cal.setTimeInMillis(cal.getTimeInMillis() + Math.round(dFraction * lDays * DAY));
		}
		
		return cal.getTime();
	}
	
	/**
	 * Adds days; whole days keep the time of day across daylight saving changes.
	 * 
	 * @param pDate the date
	 * @param pDays the days
	 * @return the new date
	 */
	public static Date addDays(Date pDate, double pDays)
	{
		Calendar cal = calendar(pDate);
		
		int iDays = (int)pDays;
		// Whole days go through the calendar, so the wall clock time stays the same across a
		// daylight saving change. Only the fraction is added as raw milliseconds; e.g. 1.5 adds
		// one calendar day and then 12 hours.
		cal.add(Calendar.DAY_OF_MONTH, iDays);
		cal.setTimeInMillis(cal.getTimeInMillis() + Math.round((pDays - iDays) * DAY));
		
		return cal.getTime();
	}
	
	/**
	 * Adds hours.
	 * 
	 * @param pDate the date
	 * @param pHours the hours
	 * @return the new date
	 */
	public static Date addHours(Date pDate, double pHours)
	{
		// Hours, minutes and seconds are plain millisecond offsets rounded to the nearest
		// millisecond, so a daylight saving change does shift the wall clock time. pDate must not
		// be null.
		return new Date(pDate.getTime() + Math.round(pHours * HOUR));
	}
	
	/**
	 * Adds minutes.
	 * 
	 * @param pDate the date
	 * @param pMinutes the minutes
	 * @return the new date
	 */
	public static Date addMinutes(Date pDate, double pMinutes)
	{
		return new Date(pDate.getTime() + Math.round(pMinutes * MINUTE));
	}
	
	/**
	 * Adds seconds.
	 * 
	 * @param pDate the date
	 * @param pSeconds the seconds
	 * @return the new date
	 */
	public static Date addSeconds(Date pDate, double pSeconds)
	{
		return new Date(pDate.getTime() + Math.round(pSeconds * SECOND));
	}
	
	/**
	 * Gets the years between two dates (months between / 12).
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the years, negative if end is before begin
	 */
	public static double yearsBetween(Date pEnd, Date pBegin)
	{
		// For example, 18 months between gives 1.5 years.
		return monthsBetween(pEnd, pBegin) / 12;
	}
	
	/**
	 * Gets the months between two dates: whole months by calendar, plus the rest as part of 31 days.
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the months, negative if end is before begin
	 */
	public static double monthsBetween(Date pEnd, Date pBegin)
	{
		Calendar calEnd = calendar(pEnd);
		Calendar calBegin = calendar(pBegin);
		
		// Whole months count only the calendar year and month fields and ignore days: 15 January
		// to 20 March gives 2.
		int iMonths = (calEnd.get(Calendar.YEAR) - calBegin.get(Calendar.YEAR)) * 12 
				      + calEnd.get(Calendar.MONTH) - calBegin.get(Calendar.MONTH);
		
		Calendar calShifted = calendar(pBegin);
		calShifted.add(Calendar.MONTH, iMonths);
		
		// The rest is measured from the begin date shifted by those months and divided by 31 days:
		// 15 March to 20 March adds 5/31, about 0.161. If the end falls before the shifted date,
		// as from 20 January to 15 March, the rest is negative, giving about 1.839.
		return iMonths + (double)(calEnd.getTimeInMillis() - calShifted.getTimeInMillis()) / (31 * DAY);
	}
	
	/**
	 * Gets the days between two dates.
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the days with fraction, negative if end is before begin
	 */
	public static double daysBetween(Date pEnd, Date pBegin)
	{
		Calendar calEnd = calendar(pEnd);
		Calendar calBegin = calendar(pBegin);
		
		// daylight saving offsets don't change the number of days
		long lEnd = calEnd.getTimeInMillis() + calEnd.get(Calendar.DST_OFFSET);
		long lBegin = calBegin.getTimeInMillis() + calBegin.get(Calendar.DST_OFFSET);
		
		// For example, from midnight to midnight across the spring change only 23 real hours pass,
		// but the end's extra daylight saving offset of one hour makes the result exactly 1.0.
		return (double)(lEnd - lBegin) / DAY;
	}
	
	/**
	 * Gets the hours between two dates.
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the hours with fraction
	 */
	public static double hoursBetween(Date pEnd, Date pBegin)
	{
		// Unlike daysBetween, this and the two methods below use raw milliseconds and ignore
		// daylight saving.
		return (double)(pEnd.getTime() - pBegin.getTime()) / HOUR;
	}
	
	/**
	 * Gets the minutes between two dates.
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the minutes with fraction
	 */
	public static double minutesBetween(Date pEnd, Date pBegin)
	{
		return (double)(pEnd.getTime() - pBegin.getTime()) / MINUTE;
	}
	
	/**
	 * Gets the seconds between two dates.
	 * 
	 * @param pEnd the end date
	 * @param pBegin the begin date
	 * @return the seconds with fraction
	 */
	public static double secondsBetween(Date pEnd, Date pBegin)
	{
		return (double)(pEnd.getTime() - pBegin.getTime()) / SECOND;
	}
	
	/**
	 * Truncates to the first day of the year.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncYear(Date pDate)
	{
		return trunc(pDate, Calendar.YEAR);
	}
	
	/**
	 * Truncates to the first day of the month.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncMonth(Date pDate)
	{
		return trunc(pDate, Calendar.MONTH);
	}
	
	/**
	 * Truncates to the start of the day.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncDay(Date pDate)
	{
		return trunc(pDate, Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Truncates to the start of the hour.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncHour(Date pDate)
	{
		return trunc(pDate, Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * Truncates to the start of the minute.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncMinute(Date pDate)
	{
		return trunc(pDate, Calendar.MINUTE);
	}
	
	/**
	 * Truncates to the start of the second.
	 * 
	 * @param pDate the date
	 * @return the truncated date
	 */
	public static Date truncSecond(Date pDate)
	{
		return trunc(pDate, Calendar.SECOND);
	}
	
	/**
	 * Truncates a date: all fields smaller than the given one are reset.
	 * 
	 * @param pDate the date
	 * @param pField the last kept calendar field
	 * @return the truncated date
	 */
	private static Date trunc(Date pDate, int pField)
	{
		if (pDate == null)
		{
			return null;
		}
		
		Calendar cal = calendar(pDate);
		
		// Fields run from largest to smallest, so the loop resets every field that comes after
		// pField and keeps all larger ones.
		int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, 
				        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
		
		boolean bReset = false;
		
		for (int field : fields)
		{
			if (bReset)
			{
				// The day of the month starts at 1 and every other field at 0. For example,
				// truncMonth of 15 March 10:30 gives 1 March 00:00, and truncYear sets month 0,
				// January.
				cal.set(field, field == Calendar.DAY_OF_MONTH ? 1 : 0);
			}
			
			// The flag is set after the check, which is why pField itself is never reset.
			bReset |= field == pField;
		}
		
		return cal.getTime();
	}
	
	/**
	 * Creates a calendar for a date.
	 * 
	 * @param pDate the date
	 * @return the calendar
	 */
	private static Calendar calendar(Date pDate)
	{
		// All calculations share one time zone and locale from TimeZoneUtil and LocaleUtil, so
		// results follow the application default instead of a zone passed per call. A null date
		// fails in setTime; only trunc checks for null first.
		Calendar cal = Calendar.getInstance(TimeZoneUtil.getDefault(), LocaleUtil.getDefault());
		cal.setTime(pDate);
		
		return cal;
	}
	
	/**
	 * Gets the medium date time pattern of a locale.
	 * 
	 * @param pLocale the locale
	 * @return the pattern
	 */
	private static String getDefaultDateTimePattern(Locale pLocale)
	{
		return pattern(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, pLocale));
	}
	
	/**
	 * Gets the pattern of a date format.
	 * 
	 * @param pFormat the format
	 * @return the pattern
	 */
	private static String pattern(DateFormat pFormat)
	{
		if (pFormat instanceof SimpleDateFormat)
		{
			return ((SimpleDateFormat)pFormat).toPattern();
		}
		
		// This is the fallback when a locale's DateFormat is not a SimpleDateFormat and so has no
		// pattern to read.
		return "dd.MM.yyyy HH:mm:ss";
	}
	
	/**
	 * Converts a value to a date.
	 * 
	 * @param pDate a date, calendar or number of milliseconds
	 * @return the date or <code>null</code>
	 */
	private static Date toDate(Object pDate)
	{
		if (pDate == null)
		{
			return null;
		}
		else if (pDate instanceof Date)
		{
			return (Date)pDate;
		}
		else if (pDate instanceof Number)
		{
			// Numbers are taken as milliseconds since the epoch; longValue cuts off any fraction.
			return new Date(((Number)pDate).longValue());
		}
		else if (pDate instanceof Calendar)
		{
			return ((Calendar)pDate).getTime();
		}
		
		// Other types, such as a String, are rejected instead of being parsed.
		throw new IllegalArgumentException("Not a date: " + pDate);
	}
	
}	// DateUtil
