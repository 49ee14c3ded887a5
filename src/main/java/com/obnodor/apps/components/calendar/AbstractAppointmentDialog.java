package com.obnodor.apps.components.calendar;

import com.obnodor.rad.application.Dialog;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.component.IEditable;

/**
 * The {@link AbstractAppointmentDialog} is the base class for displaying, editing or creating a calendar appointment ({@link Appointment}).
 * 
 */
public abstract class AbstractAppointmentDialog extends Dialog implements IEditable
{

	/**
	 * The calendar this dialog belongs to.
	 */
	private transient UICalendar mainCalendar;

	/**
	 * Creates a dialog for the given calendar.
	 * 
	 * @param pCalendar the calendar this dialog belongs to
	 */
	public AbstractAppointmentDialog(UICalendar pCalendar)
	{
		// The panel is passed to the private constructor so it can reach super(); the calendar
		// field can only be set after that chained call returns.
		this(new UIPanel());

		mainCalendar = pCalendar;
	}

	private AbstractAppointmentDialog(UIPanel pPanel)
	{
		super(pPanel);
		
		// Clearing the preferred size lets the dialog take its size from its content instead of a
		// fixed value.
		setPreferredSize(null);
		getOkButton().setText("Save");
		getCancelButton().setText("Delete");
	}

	/**
	 * Gets the {@link Appointment} to display/edit (returns <code>null</code> if a new appointment is to be created).
	 * 
	 * @return the edited/created appointment or <code>null</code>
	 */
	public abstract Appointment getAppointment();

	/**
	 * Gets the {@link UICalendar} this dialog belongs to.
	 * 
	 * @return the calendar this dialog belongs to
	 */
	public UICalendar getCalendar()
	{
		return mainCalendar;
	}

}
