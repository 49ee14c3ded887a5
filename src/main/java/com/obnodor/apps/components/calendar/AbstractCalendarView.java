/*
 * Renders one page of calendar days as a grid and turns clicks on it into calendar actions.
 * Subclasses fix the shape of the page through getFirstDay, getDayCount, getColumnCount,
 * getPageField and getPageAmount. repaint rebuilds the whole grid from those values, while
 * doPreviousPage and doNextPage only move the calendar date by one page step. While the grid is
 * built, each day cell and appointment label is named with a prefix plus its position in cellDays
 * or labelAppointments, and the click handlers parse that name back to find the day or
 * appointment. Both lists are cleared on every repaint, so the indexes match only the labels of
 * the latest repaint.
 */
package com.obnodor.apps.components.calendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.layout.UIGridLayout;
import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>AbstractCalendarView</code> shows a page of days of a {@link UICalendar} as grid: a
 * header with the week day names and one cell per day with its holiday and its appointments. A
 * click on an appointment opens it; a double click on a day creates an appointment on that day.
 */
abstract class AbstractCalendarView extends UIComponent<IPanel> implements ICalendarView
{
	/** The calendar. */
	private transient UICalendar calendar;

	/** The panel with the grid. */
	private transient UIPanel panMain;

	/** The days of the shown cells. */
	private transient List<Date> cellDays = new ArrayList<Date>();

	/** The appointments of the shown appointment labels. */
	private transient List<Appointment> labelAppointments = new ArrayList<Appointment>();

	/**
	 * Creates a new instance of <code>AbstractCalendarView</code>.
	 *
	 * @param pCalendar the calendar
	 */
	protected AbstractCalendarView(UICalendar pCalendar)
	{
		// The panel passed here becomes uiResource, which is read back below as the view's main
		// panel.
		super(new UIPanel());

		calendar = pCalendar;

		panMain = (UIPanel)uiResource;
		panMain.setBackground(UIColor.white);

		setUIComponent(panMain);
	}

	//****************************************************************
	// Abstract methods
	//****************************************************************

	/**
	 * Gets the first shown day of the page that contains the date.
	 *
	 * @param pDate the date of the calendar
	 * @return a calendar set to the first shown day
	 */
	protected abstract Calendar getFirstDay(Date pDate);

	/**
	 * Gets the number of shown days.
	 *
	 * @return the number of days
	 */
	protected abstract int getDayCount();

	/**
	 * Gets the number of columns of the grid.
	 *
	 * @return the number of columns
	 */
	protected abstract int getColumnCount();

	/**
	 * Gets the calendar field of a page step, e.g. {@link Calendar#MONTH}.
	 *
	 * @return the field
	 */
	protected abstract int getPageField();

	/**
	 * Gets the amount of a page step.
	 *
	 * @return the amount
	 */
	protected abstract int getPageAmount();

	/**
	 * Gets whether a day belongs to the page of the date (days of other months are disabled).
	 *
	 * @param pDay the day
	 * @param pDate the date of the calendar
	 * @return <code>true</code> if the day belongs to the page
	 */
	protected boolean isOnPage(Calendar pDay, Calendar pDate)
	{
		// By default every day is enabled; only views that also show days of neighbouring periods
		// need to override this.
		return true;
	}

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public UICalendar getCalendar()
	{
		return calendar;
	}

	/**
	 * {@inheritDoc}
	 */
	public void doPreviousPage()
	{
		movePage(-getPageAmount());
	}

	/**
	 * {@inheritDoc}
	 */
	public void doNextPage()
	{
		movePage(getPageAmount());
	}

	/**
	 * Moves the date of the calendar by the amount of the page field.
	 *
	 * @param pAmount the amount
	 */
	private void movePage(int pAmount)
	{
		Calendar cal = createCalendar();
		cal.setTime(calendar.getDate());
		// Calendar.add keeps the date valid, e.g. January 31 plus one month gives the last day of
		// February.
		cal.add(getPageField(), pAmount);

		calendar.setDate(cal.getTime());
	}

	/**
	 * Creates a calendar with the time zone and locale of the calendar component.
	 *
	 * @return the calendar
	 */
	protected Calendar createCalendar()
	{
		return Calendar.getInstance(calendar.getTimeZone(), calendar.getLocale());
	}

	/**
	 * Creates a date format with the time zone and locale of the calendar component.
	 *
	 * @param pPattern the pattern
	 * @return the format
	 */
	protected SimpleDateFormat createFormat(String pPattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pPattern, calendar.getLocale());
		format.setTimeZone(calendar.getTimeZone());

		return format;
	}

	/**
	 * Shows the days of the page.
	 */
	public void repaint()
	{
		// Removes the old cells and restarts both index lists, so the names given during this pass
		// count from zero again.
		panMain.removeAll();
		cellDays.clear();
		labelAppointments.clear();

		int columns = getColumnCount();
		int days = getDayCount();
		// Rounds up so that a partial last row still gets a row: 42 days in 7 columns give 6 rows,
		// and one day in one column gives 1.
		int rows = (days + columns - 1) / columns;

		UIGridLayout layout = new UIGridLayout();
		layout.setColumns(columns);
		// One extra row holds the week day header above the day rows.
		layout.setRows(rows + 1);
		layout.setHorizontalGap(1);
		layout.setVerticalGap(1);
		panMain.setLayout(layout);
		// The 1-pixel gaps let this background show between the white cells, which draws the grid
		// lines in the border color.
		panMain.setBackground(calendar.getBorderColor());

		// date is the calendar date itself and is only compared by isOnPage; day starts at the
		// first shown day and is advanced cell by cell.
		Calendar date = createCalendar();
		date.setTime(calendar.getDate());

		Calendar day = getFirstDay(calendar.getDate());

		// A one-column page has room for the full week day name, while wider pages use the short
		// form.
		SimpleDateFormat fmtWeekDay = createFormat(columns == 1 ? "EEEE" : "EEE");

		// header with the week day names
		Calendar header = (Calendar)day.clone();

		// The loop works on a clone so it does not move day; because it starts at the first shown
		// day, each header name matches the days in its column.
		for (int i = 0; i < columns; i++)
		{
			UILabel label = new UILabel(fmtWeekDay.format(header.getTime()));
			label.setHorizontalAlignment(UILabel.ALIGN_CENTER);
			label.setBackground(calendar.getHeaderBackground());
			panMain.add(label, layout.getConstraints(i, 0));

			header.add(Calendar.DAY_OF_MONTH, 1);
		}

		for (int i = 0; i < days; i++)
		{
			// Cells fill row by row below the header: with 7 columns, cell i = 9 goes to column 2,
			// row 2.
			panMain.add(createDayCell(day, isOnPage(day, date)), layout.getConstraints(i % columns, 1 + i / columns));

			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Creates the cell of a day: the day number, the holiday name and the appointments.
	 *
	 * @param pDay the day
	 * @param pEnabled <code>false</code> if the day does not belong to the page
	 * @return the cell
	 */
	private UIPanel createDayCell(Calendar pDay, boolean pEnabled)
	{
		// The cell covers the span from this instant to the same time one day later; the page
		// views pass midnight, so this is one whole day.
		Date dayBegin = pDay.getTime();

		Calendar end = (Calendar)pDay.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		Date dayEnd = end.getTime();

		// Without a holiday model, no day is treated as a holiday.
		String sHoliday = calendar.getHolidayModel() == null ? null : calendar.getHolidayModel().getHolidayName(dayBegin);

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(2, 2, 2, 2);
		layout.setVerticalGap(1);

		UIPanel cell = new UIPanel(layout);
		cell.setBackground(UIColor.white);
		// doDayClicked finds the day of the clicked cell from the name that is set at the end of
		// this method.
		cell.eventMouseClicked().addListener(this, "doDayClicked");

		IColor foreground;

		if (sHoliday != null)
		{
			foreground = pEnabled ? calendar.getHolidayColor() : calendar.getDisabledHolidayColor();
		}
		else
		{
			// An enabled ordinary day gets no foreground color of its own; disabled days and
			// holidays use the calendar's colors.
			foreground = pEnabled ? null : calendar.getDisabledForeground();
		}

		// A holiday name is appended to the day number, e.g. "25 Christmas Day".
		UILabel lblDay = new UILabel(Integer.toString(pDay.get(Calendar.DAY_OF_MONTH)) + (sHoliday != null ? " " + sHoliday : ""));
		lblDay.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
		lblDay.setForeground(foreground);
		cell.add(lblDay, layout.getConstraints(0, 0, -1, 0));

		int row = 1;

		IAppointmentModel model = calendar.getAppointmentModel();

		if (model != null)
		{
			// The returned appointments are filtered again below; only those that intersect this
			// day's span get a label.
			List<Appointment> appointments = model.getAppointments(dayBegin);

			if (appointments != null)
			{
				SimpleDateFormat fmtTime = createFormat("HH:mm");

				for (Appointment appointment : appointments)
				{
					if (appointment.intersects(dayBegin, dayEnd))
					{
						// All-day appointments and those without a begin date show only the title;
						// the others are prefixed with the begin time, e.g. "09:30 Review".
						String sText = appointment.isAllDay() || appointment.getBeginDate() == null
									   ? appointment.getTitle()
									   : fmtTime.format(appointment.getBeginDate()) + " " + appointment.getTitle();

						UILabel lblAppointment = new UILabel(sText);
						lblAppointment.setBackground(getAppointmentColor(appointment));
						lblAppointment.setToolTipText(appointment.getDescription());
						// The name takes the list size before the add below, so its number equals
						// the appointment's index in labelAppointments.
						lblAppointment.setName("appointment_" + labelAppointments.size());
						lblAppointment.eventMouseClicked().addListener(this, "doAppointmentClicked");

						labelAppointments.add(appointment);

						cell.add(lblAppointment, layout.getConstraints(0, row, -1, row));
						// Each appointment takes its own form row below the day label.
						row++;
					}
				}
			}
		}

		// The same rule as for appointment labels applies: the number in the name is the index
		// this day gets in cellDays.
		cell.setName("day_" + cellDays.size());
		cellDays.add(dayBegin);

		return cell;
	}

	/**
	 * Gets the color of an appointment: its own color, or the color of its category.
	 *
	 * @param pAppointment the appointment
	 * @return the color
	 */
	private IColor getAppointmentColor(Appointment pAppointment)
	{
		if (pAppointment.getColor() != null)
		{
			return pAppointment.getColor();
		}

		// Looks up the category in the calendar's category colors; an appointment without a
		// category, or with a category that has no color, falls back to blue.
		IColor color = pAppointment.getCategory() == null ? null : calendar.getCategories().get(pAppointment.getCategory());

		return color != null ? color : UICalendar.COLOR_CATEGORY_BLUE;
	}

	/**
	 * Opens the clicked appointment.
	 *
	 * @param pEvent the mouse event
	 */
	public void doAppointmentClicked(UIMouseEvent pEvent)
	{
		int index = getIndex(pEvent, "appointment_");

		// Names that do not parse, or that point past the list, are ignored.
		if (index >= 0 && index < labelAppointments.size())
		{
			calendar.setAppointment(labelAppointments.get(index));
			calendar.doShowAppointment();
		}
	}

	/**
	 * Creates an appointment on the double clicked day.
	 *
	 * @param pEvent the mouse event
	 */
	public void doDayClicked(UIMouseEvent pEvent)
	{
		int index = getIndex(pEvent, "day_");

		// Only a double click creates an appointment; the null appointment makes the calendar show
		// a new one on the clicked day's date.
		if (pEvent.getClickCount() == 2 && index >= 0 && index < cellDays.size())
		{
			calendar.setAppointment(null);
			calendar.setDate(cellDays.get(index));
			calendar.doShowAppointment();
		}
	}

	/**
	 * Gets the index from the name of the event source.
	 *
	 * @param pEvent the mouse event
	 * @param pPrefix the name prefix
	 * @return the index or -1
	 */
	private static int getIndex(UIMouseEvent pEvent, String pPrefix)
	{
		// Returns -1 for a missing source or name, a different prefix, or a suffix that is not a
		// number; "day_12" with prefix "day_" gives 12.
		String sName = pEvent.getSource() == null ? null : pEvent.getSource().getName();

		if (sName != null && sName.startsWith(pPrefix))
		{
			try
			{
				return Integer.parseInt(sName.substring(pPrefix.length()));
			}
			catch (NumberFormatException nfe)
			{
				return -1;
			}
		}

		return -1;
	}

	/**
	 * Sets the calendar to the start of the day.
	 *
	 * @param pCalendar the calendar
	 */
	protected static void clearTime(Calendar pCalendar)
	{
		// HOUR_OF_DAY is set rather than HOUR, so an afternoon time also goes back to midnight.
		pCalendar.set(Calendar.HOUR_OF_DAY, 0);
		pCalendar.set(Calendar.MINUTE, 0);
		pCalendar.set(Calendar.SECOND, 0);
		pCalendar.set(Calendar.MILLISECOND, 0);
	}
}
