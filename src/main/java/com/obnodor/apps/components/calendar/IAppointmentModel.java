/*
 * Supplies the appointments that touch a given day and receives notice when an appointment is
 * created, changed or deleted; each notice may throw.
 */
package com.obnodor.apps.components.calendar;

import java.util.Date;
import java.util.List;

public interface IAppointmentModel
{
	public List<Appointment> getAppointments(Date pDate);
	
	public void appointmentChanged(Appointment pAppointment) throws Throwable;
	
	public void appointmentCreated(Appointment pAppointment) throws Throwable;
	
	public void appointmentDeleted(Appointment pAppointment) throws Throwable;	
}
