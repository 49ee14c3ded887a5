package com.obnodor.apps.components.calendar;

import com.obnodor.util.type.DateUtil;

import java.util.Date;

import jvx.rad.ui.IColor;

/**
 * The {@link Appointment} represents a calendar entry with a specific begin and end date. This entry can be displayed in a calendar;
 * see {@link UICalendar}.
 * 
 */
public class Appointment implements Cloneable
{

	/**
	 * Arbitrary (database/backend) identifier for this appointment.
	 */
	private Object identifier;

	/**
	 * Arbitrary additional data for this appointment.
	 */
	private Object data;

	/**
	 * Textual title for this appointment.
	 */
	private String title;

	/**
	 * Textual location for this appointment.
	 */
	private String location;

	/**
	 * Textual description for this appointment.
	 */
	private String description;

	/**
	 * Begin date for this appointment.
	 */
	private Date beginDate;

	/**
	 * End date for this appointment.
	 */
	private Date endDate;

	/**
	 * Is this appointment for the entire day (no actual time shown in a calendar)?
	 */
	private boolean allDay;

	/**
	 * The category of this appointment.
	 */
	private String category;

	/**
	 * The color of this appointment in a calendar.
	 */
	private IColor color;

	/**
	 * Creates a new {@link Appointment} instance without any data.
	 */
	public Appointment()
	{
	}

	/**
	 * Creates a new {@link Appointment} instance for the specified date.
	 *  
	 * @param pBeginDate the begin date of the appointment
	 */
	public Appointment(Date pBeginDate)
	{
		// A Date argument picks this constructor over the Object one, so an identifier typed as
		// Date must be cast to Object to be stored as identifier.
		beginDate = pBeginDate;
	}

	/**
	 * Creates a new {@link Appointment} instance for the specified date and with a title.
	 *  
	 * @param pTitle the title of the appointment
	 * @param pBeginDate the begin date of the appointment
	 */
	public Appointment(String pTitle, Date pBeginDate)
	{
		title = pTitle;
		beginDate = pBeginDate;
	}

	/**
	 * Creates a new {@link Appointment} instance with an arbitrary (database/backend) identifier.
	 * 
	 * @param pIdentifier the arbitrary identifier of the appointment
	 */
	public Appointment(Object pIdentifier)
	{
		identifier = pIdentifier;
	}

	/**
	 * Creates a new {@link Appointment} instance with an arbitrary (database/backend) identifier for the specified date and with a title.
	 * 
	 * @param pIdentifier the arbitrary identifier of the appointment
	 * @param pTitle the title of the appointment
	 * @param pBeginDate the begin date of the appointment
	 */
	public Appointment(Object pIdentifier, String pTitle, Date pBeginDate)
	{
		identifier = pIdentifier;
		title = pTitle;
		beginDate = pBeginDate;
	}

	/**
	 * Hashing follows equals: by identifier when set, otherwise by identity. Changing the
	 * identifier while the appointment is in a hash collection makes it unfindable there.
	 */
	@Override
	public int hashCode()
	{
		if (identifier != null)
		{
			return identifier.hashCode();
		}
		else
		{
			return super.hashCode();
		}
	}

	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof Appointment)
		{
			Appointment other = (Appointment)pObject;
			
			// Two appointments with equal identifiers are equal even if every other field differs.
			if (identifier != null)
			{
				return identifier.equals(other.identifier);
			}
			else if (other.identifier != null)
			{
				// Reached only when this identifier is null and the other's is not, so the result
				// is what the other identifier's equals(null) returns.
				return other.identifier.equals(identifier);
			}
			else
			{
				// Without identifiers on either side, only the same instance is equal.
				return super.equals(pObject);
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		// Unset title or dates print as "null"; identifier and data are appended only when
		// present.
		return (title + " (" + beginDate + "-" + endDate + (identifier != null ? ", " + identifier : "") + (data != null ? ", " + data : "") + ")");
	}

	@Override
	public Appointment clone()
	{
		try
		{
			// Shallow copy: the clone shares the same Date, IColor and data objects, so mutating a
			// Date through one changes the other.
			return (Appointment)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot be thrown since this class implements Cloneable.
			return null;
		}
	}

	/**
	 * Gets the arbitrary (database/backend) identifier of this appointment.
	 * 
	 * @return the arbitrary identifier of this appointment
	 */
	public Object getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Sets the arbitrary (database/backend) identifier of this appointment.
	 * 
	 * @param pIdentifier the arbitrary identifier of this appointment
	 */
	public void setIdentifier(Object pIdentifier)
	{
		identifier = pIdentifier;
	}
	
	/**
	 * Gets the arbitrary (database/backend) data for this appointment.
	 * 
	 * @return the arbitrary data
	 */
	public Object getData()
	{
		return data;
	}
	
	/**
	 * Sets the arbitrary (database/backend) data for this appointment.
	 * 
	 * @param pData the arbitrary data
	 */
	public void setData(Object pData)
	{
		data = pData;
	}
	
	/**
	 * Gets the title of this appointment.
	 * 
	 * @return the title of this appointment
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Sets the title of this appointment.
	 * 
	 * @param pTitle the title of this appointment
	 */
	public void setTitle(String pTitle)
	{
		title = pTitle;
	}
	
	/**
	 * Gets the location of this appointment.
	 * 
	 * @return the location of this appointment
	 */
	public String getLocation()
	{
		return location;
	}
	
	/**
	 * Sets the location of this appointment.
	 * 
	 * @param pLocation the location of this appointment
	 */
	public void setLocation(String pLocation)
	{
		location = pLocation;
	}
	
	/**
	 * Gets the description of this appointment.
	 * 
	 * @return the description of this appointment
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets the description of this appointment.
	 * 
	 * @param pDescription the description of this appointment
	 */
	public void setDescription(String pDescription)
	{
		description = pDescription;
	}
	
	/**
	 * Gets the begin date of this appointment.
	 * 
	 * @return the begin date of this appointment
	 */
	public Date getBeginDate()
	{
		return beginDate;
	}
	
	/**
	 * Sets the begin date of this appointment.
	 * 
	 * @param pBeginDate the begin date of this appointment
	 */
	public void setBeginDate(Date pBeginDate)
	{
		beginDate = pBeginDate;
	}
	
	/**
	 * Gets the end date of this appointment.
	 * 
	 * @return the end date of this appointment
	 */
	public Date getEndDate()
	{
		return endDate;
	}
	
	/**
	 * Sets the end date of this appointment.
	 * 
	 * @param pEndDate the end date of this appointment
	 */
	public void setEndDate(Date pEndDate)
	{
		endDate = pEndDate;
	}
	
	/**
	 * Indicates whether this appointment is on all day.
	 * 
	 * @return whether this appointment is on all day
	 */
	public boolean isAllDay()
	{
		return allDay;
	}
	
	/**
	 * Sets whether this appointment is on all day.
	 * 
	 * @param pAllDay whether this appointment is on all day
	 */
	public void setAllDay(boolean pAllDay)
	{
		allDay = pAllDay;
	}
	
	/**
	 * Gets the category of this appointment.
	 * 
	 * @return the category of this appointment
	 */
	public String getCategory()
	{
		return category;
	}
	
	/**
	 * Sets the category of this appointment.
	 * 
	 * @param pCategory the category of this appointment
	 */
	public void setCategory(String pCategory)
	{
		category = pCategory;
	}
	
	/**
	 * Gets the color of this appointment.
	 * 
	 * @return the color of this appointment
	 */
	public IColor getColor()
	{
		return color;
	}
	
	/**
	 * Sets the color of this appointment.
	 * 
	 * @param pColor the color of this appointment
	 */
	public void setColor(IColor pColor)
	{
		color = pColor;
	}
	
	/**
	 * Checks whether the appointment is in the specified date range.
	 *  
	 * @param pDayBegin the begin date of the date range to check
	 * @param pDayEnd the end date of the date range to check
	 * @return <code>true</code> if the appointment overlaps with the date range or if the appointment is on that date
	 */
	public boolean intersects(Date pDayBegin, Date pDayEnd)
	{
		// A missing begin or end date falls back to the other one
		Date bDate = beginDate == null ? endDate : beginDate;
		// If both dates are missing, both stay null and the no-date branch below applies.
		Date eDate = endDate == null ? beginDate : endDate;
		
		// Appointments with a distinct end (not all day) must end after the range begins
		boolean aDay = !allDay && bDate != eDate;
		
		// Date.compareTo yields -1, 0 or 1, so requiring >= 1 means the end must lie strictly
		// after the range begin. An appointment from 22:00 to 00:00 is then not shown on the day
		// starting at that midnight. An all-day one, or one whose end fell back to the begin (same
		// reference), is shown there.
		if (bDate != null && eDate != null)
		{
			// Start and end date -> standard case
			return bDate.compareTo(pDayEnd) < 0 && eDate.compareTo(pDayBegin) >= (aDay ? 1 : 0);
		}
		else
		{
			// No dates, is this the current day?
			return pDayBegin.equals(DateUtil.getCurrentDate());
		}
	}
	
}
