/*
 * Finds the holiday name of a date. It first looks up a month-day key in a map of fixed holidays,
 * and otherwise compares the day of the year with that of Easter Sunday of the same year. Fixed
 * holidays are checked first, so in 2008, when Ascension Day fell on May 1, the name returned is
 * Labour Day.
 */
package com.obnodor.apps.components.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>DefaultHolidayModel</code> knows the holidays with a fixed date (New Year's Day,
 * Christmas, ...) and the Easter-based holidays (Good Friday, Easter Monday, Ascension Day, Whit
 * Monday). More fixed holidays can be added.
 */
public class DefaultHolidayModel implements IHolidayModel
{
	/** The fixed holidays by month and day (<code>month * 100 + day</code>, month from 1). */
	private Map<Integer, String> fixedHolidays = new HashMap<Integer, String>();

	/**
	 * Creates a new instance of <code>DefaultHolidayModel</code> with the common holidays.
	 */
	public DefaultHolidayModel()
	{
		addFixedHoliday(1, 1, "New Year's Day");
		addFixedHoliday(5, 1, "Labour Day");
		addFixedHoliday(12, 24, "Christmas Eve");
		addFixedHoliday(12, 25, "Christmas Day");
		addFixedHoliday(12, 26, "St. Stephen's Day");
		addFixedHoliday(12, 31, "New Year's Eve");
	}

	/**
	 * Adds a holiday with a fixed date.
	 *
	 * @param pMonth the month (1 - 12)
	 * @param pDay the day of the month
	 * @param pName the name
	 */
	public void addFixedHoliday(int pMonth, int pDay, String pName)
	{
		// Adding the same date again replaces the name stored for it.
		fixedHolidays.put(Integer.valueOf(pMonth * 100 + pDay), pName);
	}

	/**
	 * Removes a holiday with a fixed date.
	 *
	 * @param pMonth the month (1 - 12)
	 * @param pDay the day of the month
	 */
	public void removeFixedHoliday(int pMonth, int pDay)
	{
		fixedHolidays.remove(Integer.valueOf(pMonth * 100 + pDay));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHolidayName(Date pDate)
	{
		if (pDate == null)
		{
			return null;
		}

		// This uses the default time zone and locale of Calendar.getInstance(), not those of a
		// calendar component.
		Calendar cal = Calendar.getInstance();
		cal.setTime(pDate);

		int year = cal.get(Calendar.YEAR);
		// MONTH counts from 0, so 1 is added to match the keys.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String sName = fixedHolidays.get(Integer.valueOf(month * 100 + day));

		if (sName != null)
		{
			return sName;
		}

		int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int easter = getEasterSunday(year).get(Calendar.DAY_OF_YEAR);

		// Both days of the year belong to the same year, so the difference is the offset from
		// Easter, e.g. 39 days after Easter is Ascension Day.
		switch (dayOfYear - easter)
		{
			case -2:
				return "Good Friday";
			case 0:
				return "Easter Sunday";
			case 1:
				return "Easter Monday";
			case 39:
				return "Ascension Day";
			case 49:
				return "Whit Sunday";
			case 50:
				return "Whit Monday";
			default:
				return null;
		}
	}

	/**
	 * Gets Easter Sunday of a year (Gregorian calendar, anonymous algorithm).
	 *
	 * @param pYear the year
	 * @return the day
	 */
	public static Calendar getEasterSunday(int pYear)
	{
		// These are the integer steps of the Gregorian computation: for 2024 they give h = 4, l =
		// 5 and m = 0, so month = 123 / 31 = 3 and day = 123 % 31 + 1 = 31, which is March 31.
		int a = pYear % 19;
		int b = pYear / 100;
		int c = pYear % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;

		Calendar cal = Calendar.getInstance();
		// clear() drops the current time, so the result is midnight of that day.
		cal.clear();
		cal.set(pYear, month - 1, day);

		return cal;
	}
}
