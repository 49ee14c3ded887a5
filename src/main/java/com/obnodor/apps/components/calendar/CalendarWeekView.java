/*
 * Shows the seven days of the week that holds the calendar date, starting at midnight of the
 * locale's first day of the week. Paging moves by one week of the year.
 */
package com.obnodor.apps.components.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * The <code>CalendarWeekView</code> shows the seven days of the week of the calendar date.
 */
public class CalendarWeekView extends AbstractCalendarView
{
	/**
	 * Creates a new instance of <code>CalendarWeekView</code>.
	 *
	 * @param pCalendar the calendar
	 */
	public CalendarWeekView(UICalendar pCalendar)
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

		// Walks back at most six days to reach the first day of the week.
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
		return 7;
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
		return Calendar.WEEK_OF_YEAR;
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
	 * Gets the week and year, e.g. "Week 12, 2024".
	 *
	 * @return the title
	 */
	public String getPageTitle()
	{
		Calendar cal = createCalendar();
		cal.setTime(getCalendar().getDate());

		// getWeekYear pairs the week number with the year it belongs to, so a late-December day
		// that falls in week 1 reports the following year.
		return "Week " + cal.get(Calendar.WEEK_OF_YEAR) + ", " + cal.getWeekYear();
	}
}
