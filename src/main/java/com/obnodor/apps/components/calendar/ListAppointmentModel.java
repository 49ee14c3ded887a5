/*
 * Keeps appointments in a list in memory and answers each day query by scanning the whole list for
 * entries that overlap that day. Creation and deletion notices edit the same list that the add and
 * remove methods edit.
 */
package com.obnodor.apps.components.calendar;

import com.obnodor.util.type.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListAppointmentModel implements IAppointmentModel
{
	private List<Appointment> appointments = new ArrayList<Appointment>();
	
	public List<Appointment> getAppointments(Date pDate)
	{
		Date dayBegin = DateUtil.truncDay(pDate);
		// The window runs from the truncated start of the day to one day later, and intersects
		// decides whether an appointment overlaps it.
		Date dayEnd = DateUtil.addDays(dayBegin, 1.0);
		
		List<Appointment> res = new ArrayList<Appointment>();

		for (Appointment appointment : appointments)
		{
			if (appointment.intersects(dayBegin, dayEnd))
			{
				res.add(appointment);
			}
		}
		
		return res;
	}
	
	public void appointmentChanged(Appointment pAppointment)
	{
		
	}
	
	public void appointmentCreated(Appointment pAppointment)
	{
		appointments.add(pAppointment);
	}
	
	public void appointmentDeleted(Appointment pAppointment)
	{
		appointments.remove(pAppointment);
	}	

	public List<Appointment> getAppointments()
	{
		// Returns the live list, so changes made through it affect later day queries.
		return appointments;
	}
	
	public void addAppointment(Appointment pAppointment)
	{
		appointments.add(pAppointment);		
	}

	public void removeAppointment(Appointment pAppointment)
	{
		appointments.remove(pAppointment);		
	}
	
}
