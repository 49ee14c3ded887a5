/*
 * Gives the holiday name for a date.
 */
package com.obnodor.apps.components.calendar;

import java.util.Date;

public interface IHolidayModel 
{	
	public String getHolidayName(Date pDate);
}
