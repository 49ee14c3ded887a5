/*
 * Shows a month as six weeks of seven columns and pages by whole months. The grid starts at the
 * first day of the week that holds the first of the month. Days outside the month of the calendar
 * date stay in the grid but are drawn disabled.
 */
package com.obnodor.apps.components.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * The <code>CalendarMonthView</code> shows the weeks of the month of the calendar date, six weeks
 * from the first day of the week that contains the first day of the month. Days of other months
 * are shown disabled.
 */
public class CalendarMonthView extends AbstractCalendarView
{
	/**
	 * Creates a new instance of <code>CalendarMonthView</code>.
	 *
	 * @param pCalendar the calendar
	 */
	public CalendarMonthView(UICalendar pCalendar)
	{
		super(pCalendar);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Calendar getFirstDay(Date pDate)
	{
		Calendar cal = createCalendar();
		cal.setTime(pDate);
		clearTime(cal);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// Steps back to the locale's first day of the week: with Monday first, March 1, 2024, a
		// Friday, gives Monday, February 26.
		while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
		{
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}

		return cal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getDayCount()
	{
		// Six weeks always cover a whole month, since at most six lead days plus 31 days make 37.
		return 42;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getColumnCount()
	{
		return 7;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getPageField()
	{
		return Calendar.MONTH;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getPageAmount()
	{
		return 1;
	}

	/**
	 * Gets whether the day is in the month of the date.
	 *
	 * @param pDay the day
	 * @param pDate the date of the calendar
	 * @return <code>true</code> if in the month
	 */
	@Override
	protected boolean isOnPage(Calendar pDay, Calendar pDate)
	{
		// Comparing only the month is enough, because 42 days never reach the same month of
		// another year.
		return pDay.get(Calendar.MONTH) == pDate.get(Calendar.MONTH);
	}

	/**
	 * Gets the month and year, e.g. "March 2024".
	 *
	 * @return the title
	 */
	public String getPageTitle()
	{
		return createFormat("MMMM yyyy").format(getCalendar().getDate());
	}
}
