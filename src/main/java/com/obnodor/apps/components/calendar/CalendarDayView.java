/*
 * Shows a page of exactly one day in a single column, starting at midnight of the calendar date.
 * Paging moves the date by one day, and the single column makes the header show the full week day
 * name.
 */
package com.obnodor.apps.components.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * The <code>CalendarDayView</code> shows the day of the calendar date.
 */
public class CalendarDayView extends AbstractCalendarView
{
	/**
	 * Creates a new instance of <code>CalendarDayView</code>.
	 *
	 * @param pCalendar the calendar
	 */
	public CalendarDayView(UICalendar pCalendar)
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
		// Starting at midnight makes the one cell span the whole day.
		clearTime(cal);

		return cal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getDayCount()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getColumnCount()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getPageField()
	{
		return Calendar.DAY_OF_MONTH;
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
	 * Gets the full date, e.g. "Monday, 18 March 2024".
	 *
	 * @return the title
	 */
	public String getPageTitle()
	{
		// The title is formatted with the calendar's locale and time zone through createFormat.
		return createFormat("EEEE, d MMMM yyyy").format(getCalendar().getDate());
	}
}
