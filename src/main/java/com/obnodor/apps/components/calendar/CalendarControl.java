package com.obnodor.apps.components.calendar;

import com.obnodor.rad.application.Dialog;
import com.obnodor.util.type.DateUtil;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.component.IEditable;

/**
 * The {@link CalendarControl} is an {@link ITableControl} for {@link UICalendar} components.
 * It can be bound to a data book and display the rows of the data book as appointments
 * in the calendar. Changes to the data book are automatically shown in the calendar,
 * and appointments can be modified/created directly from the calendar UI.
 * 
 */
public class CalendarControl extends UICalendar implements ITableControl, IAppointmentModel, IEditable
{
	
	/**
	 * The data book to display in the calendar.
	 */
	private transient IDataBook dataBook = null;

	/**
	 * Should the calendar be editable? Affects both data book editing (insert/update) and specifics of the appointment dialog.
	 */
	private transient boolean editable = true;
	
	/**
	 * Internal flag to track if the first {@link #notifyRepaint()} call has already occurred; using a "later" call.
	 */
	private transient boolean bFirstNotifyRepaintCall = true;
	
	/**
	 * The data book column for the appointment identifiers.
	 */
	private transient String identifierColumn = null;

	/**
	 * The data book column for the appointment titles.
	 */
	private transient String titleColumn = null;

	/**
	 * The data book column for the appointment locations.
	 */
	private transient String locationColumn = null;

	/**
	 * The data book column for the appointment descriptions.
	 */
	private transient String descriptionColumn = null;

	/**
	 * The data book column for the appointment begin dates.
	 */
	private transient String beginDateColumn = null;

	/**
	 * The data book column for the appointment end dates.
	 */
	private transient String endDateColumn = null;

	/**
	 * The data book column for the appointment all day flag.
	 */
	private transient String allDayColumn = null;

	/**
	 * The data book column for the appointment categories.
	 */
	private transient String categoryColumn = null;

	/**
	 * Creates a new {@link CalendarControl} instance.
	 */
	public CalendarControl()
	{
	}
	
	@Override
	public void addNotify()
	{
		// Must run after super.addNotify(), because installCalendar does nothing until
		// isNotified() is true.
		super.addNotify();
		
		installCalendar();
	}
	
	@Override
	public void startEditing()
	{
		// Editing this control means opening the appointment dialog.
		doShowAppointment();
	}
	
	@Override
	public void notifyRepaint()
	{
		// Only do the repaint logic (invokeLater) once (and after component has been notified)!
		if (bFirstNotifyRepaintCall && isNotified())
		{
			// The flag is set back when the deferred repaint runs, so at most one deferred repaint
			// is pending at a time.
			bFirstNotifyRepaintCall = false;
			
			invokeLater(() ->
			{
				bFirstNotifyRepaintCall = true;
				
				repaint();
			});
		}
	}
	
	/**
	 * Data is written through the appointment callbacks, not through the editing cycle, so these
	 * stay empty.
	 */
	@Override
	public void saveEditing() throws ModelException
	{
		// Empty
	}
	
	@Override
	public void cancelEditing()
	{
		// Empty
	}

	@Override
	public IDataBook getDataBook()
	{
		return dataBook;
	}
	
	/**
	 * Sets the data book to display in the calendar.
	 * 
	 * @param pDataBook the data book
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// Detach from the old book before replacing the field; otherwise the old book keeps this
		// control and model registered. Setting the same book removes and re-adds it.
		uninstallCalendar();
		
		dataBook = pDataBook;
		
		installCalendar();
	}

	/**
	 * Indicates if this calendar is editable (ui/(db book) data).
	 * 
	 * @return {@code true} if this calendar is editable
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Sets whether this calendar is editable (ui/(db book) data).
	 * 
	 * @param pEditable {@code true} if this calendar is editable
	 */
	public void setEditable(boolean pEditable)
	{
		editable = pEditable;
	}

	/**
	 * Opens a dialog to show/edit an appointment. This method is usually not called from outside.
	 */
	@Override
	public void doShowAppointment()
	{
		// Without an identifier column rows cannot be matched to appointments, so nothing opens.
		if (dataBook != null && identifierColumn != null)
		{
			try
			{
				AbstractAppointmentDialog dialog = createAppointmentDialog();
			
				if (getAppointment() == null)
				{
					// With no current appointment the dialog would create one; this is silently
					// skipped when inserting is not allowed.
					if (!editable || dataBook.isReadOnly() || !dataBook.isInsertAllowed())
					{
						return;
					}
					
					dialog.setTitle("New Appointment");
				}
				else
				{
					// Existing appointments are always shown, but read-only unless the calendar
					// and book allow updates; OK/Cancel buttons appear only when editable.
					dialog.setEditable(editable && !dataBook.isReadOnly() && dataBook.isUpdateAllowed());
					if (dialog.isEditable())
					{
						dialog.setButtonMode(Dialog.ButtonMode.OkCancel);
					}
					
					dialog.setTitle("Appointment");
				}
				
				openAppointmentDialog(dialog);
			}
			catch (Throwable th)
			{
				// Failures are reported through error(), never thrown to the caller.
				error(th);
			}
		}
	}

	/**
	 * Gets all appointments which are on the specified date.
	 * 
	 * @param pDate the date/day for which to get appointments
	 * @return the appointments on the specified date
	 */
	@Override
	public List<Appointment> getAppointments(Date pDate)
	{
		// Returns null, not an empty list, when no book or identifier column is set; callers must
		// handle both.
		if (dataBook != null && identifierColumn != null)
		{
			// The day is the half-open range from midnight to the next midnight, as used by
			// intersects.
			Date dayBegin = DateUtil.truncDay(pDate);
			Date dayEnd = DateUtil.addDays(dayBegin, 1.0);
			
			List<Appointment> res = new ArrayList<>();
		    try
		    {
		    	// Every row of the book is read and converted for each requested day, so cost
		    	// grows with row count times days shown.
		    	for (IDataRow dataRow : dataBook)
		    	{
		    		Appointment appointment = new Appointment(dataRow.getValue(identifierColumn));
		    		// The row is kept as data so callers can reach the original values.
		    		appointment.setData(dataRow);
		    		
		    		if (titleColumn != null)
		    		{
		    			appointment.setTitle(dataRow.getValueAsString(titleColumn));
					}
		    		
		    		if (locationColumn != null)
		    		{
		    			appointment.setLocation(dataRow.getValueAsString(locationColumn));
					}
		    		
		    		if (descriptionColumn != null)
		    		{
		    			appointment.setDescription(dataRow.getValueAsString(descriptionColumn));
					}
		    		
		    		if (beginDateColumn != null)
		    		{
		    			// The begin and end columns must hold Date values; anything else throws,
		    			// which is caught below.
		    			appointment.setBeginDate((Date)dataRow.getValue(beginDateColumn));
					}
		    		
		    		if (endDateColumn != null)
		    		{
		    			appointment.setEndDate((Date)dataRow.getValue(endDateColumn));
					}
		    		
		    		if (allDayColumn != null)
		    		{
		    			String allDay = dataRow.getValueAsString(allDayColumn);
		    			// Only the exact strings "true", "J" and "Y" mean all day; null, lowercase
		    			// or other values mean not all day. A value written by
		    			// setAppointmentValues reads back as all day only if it is one of these.
		    			appointment.setAllDay("true".equals(allDay) || "J".equals(allDay) || "Y".equals(allDay));
					}

		    		if (categoryColumn != null)
		    		{
		    			appointment.setCategory(dataRow.getValueAsString(categoryColumn));
					}
		    		
		    		if (appointment.intersects(dayBegin, dayEnd))
		    		{
		    			res.add(appointment);
		    		}
		    	}
		    }
		    catch (Throwable th)
		    {
		    	// An error stops the loop, and the rows collected so far are still returned.
		    	error(th);
		    }
			
		    return res;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void appointmentChanged(Appointment pAppointment) throws ModelException
	{
		if (dataBook != null && identifierColumn != null)
		{
			// setAppointmentValues writes into the selected row, so the matching row must be
			// selected first.
			dataBook.setSelectedRow(dataBook.searchNext(new Equals(identifierColumn, pAppointment.getIdentifier())));
			
			setAppointmentValues(pAppointment);
			dataBook.saveSelectedRow();
		}
	}

	@Override
	public void appointmentCreated(Appointment pAppointment) throws ModelException
	{
		if (dataBook != null && identifierColumn != null)
		{
			// The identifier column is never written by setAppointmentValues, so the new row's
			// identifier comes only from the book's own insert handling.
			dataBook.insert(false);
			
			setAppointmentValues(pAppointment);
			dataBook.saveSelectedRow();
		}
	}

	@Override
	public void appointmentDeleted(Appointment pAppointment) throws ModelException
	{
		if (dataBook != null && identifierColumn != null)
		{
			dataBook.setSelectedRow(dataBook.searchNext(new Equals(identifierColumn, pAppointment.getIdentifier())));
			dataBook.delete();
			dataBook.saveSelectedRow();
		}
	}

	/**
	 * Gets the {@link IDataBook} column which stores the identifier of the appointments.
	 * 
	 * @return the identifier column for the appointments (usually the primary key)
	 */
	public String getIdentifierColumn()
	{
		return identifierColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the identifier of the appointments.
	 * 
	 * @param pIdentifierColumn the identifier column for the appointments (usually the primary key)
	 */
	public void setIdentifierColumn(String pIdentifierColumn)
	{
		identifierColumn = pIdentifierColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the title of the appointments.
	 * 
	 * @return the title column for the appointments
	 */
	public String getTitleColumn()
	{
		return titleColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the title of the appointments.
	 * 
	 * @param pTitleColumn the title column for the appointments
	 */
	public void setTitleColumn(String pTitleColumn)
	{
		titleColumn = pTitleColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the location of the appointments.
	 * 
	 * @return the location column for the appointments
	 */
	public String getLocationColumn()
	{
		return locationColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the location of the appointments.
	 * 
	 * @param pLocationColumn the location column for the appointments
	 */
	public void setLocationColumn(String pLocationColumn)
	{
		locationColumn = pLocationColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the description of the appointments.
	 * 
	 * @return the description column for the appointments
	 */
	public String getDescriptionColumn()
	{
		return descriptionColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the description of the appointments.
	 * 
	 * @param pDescriptionColumn the description column for the appointments
	 */
	public void setDescriptionColumn(String pDescriptionColumn)
	{
		descriptionColumn = pDescriptionColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the begin date of the appointments.
	 * 
	 * @return the begin date column for the appointments
	 */
	public String getBeginDateColumn()
	{
		return beginDateColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the begin date of the appointments.
	 * 
	 * @param pBeginDateColumn the begin date column for the appointments
	 */
	public void setBeginDateColumn(String pBeginDateColumn)
	{
		beginDateColumn = pBeginDateColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the end date of the appointments.
	 * 
	 * @return the end date column for the appointments
	 */
	public String getEndDateColumn()
	{
		return endDateColumn;
	}

	/**
	 * Sets the {@link IDataBook} column which stores the end date of the appointments.
	 * 
	 * @param pEndDateColumn the end date column for the appointments
	 */
	public void setEndDateColumn(String pEndDateColumn)
	{
		endDateColumn = pEndDateColumn;
	}

	/**
	 * Gets the {@link IDataBook} column which stores the all day state of the appointments.
	 * 
	 * @return the all day column for the appointments
	 */
	public String getAllDayColumn()
	{
		return allDayColumn;
	}
	
	/**
	 * Sets the {@link IDataBook} column which stores the all day state of the appointments.
	 * 
	 * @param pAllDayColumn the all day column for the appointments
	 */
	public void setAllDayColumn(String pAllDayColumn)
	{
		allDayColumn = pAllDayColumn;
	}
	
	/**
	 * Gets the {@link IDataBook} column which stores the category of the appointments.
	 * 
	 * @return the category column for the appointments
	 */
	public String getCategoryColumn()
	{
		return categoryColumn;
	}
	
	/**
	 * Sets the {@link IDataBook} column which stores the category of the appointments.
	 * 
	 * @param pCategoryColumn the category column for the appointments
	 */
	public void setCategoryColumn(String pCategoryColumn)
	{
		categoryColumn = pCategoryColumn;
	}

	/**
	 * Uninstalls the calendar instance from the currently set {@link #getDataBook() data book}.
	 */
	private void uninstallCalendar()
	{
		if (dataBook != null)
		{
			dataBook.removeControl(this);
			setAppointmentModel(null);
			
			repaint();
		}
	}

	/**
	 * Installs the calendar instance with the currently set {@link #getDataBook() data book}.
	 */
	private void installCalendar()
	{
		if (isNotified())
		{
			if (dataBook != null)
			{
				dataBook.addControl(this);
				
				// Column auto-detection happens only at design time and only when no column is
				// mapped at all; mapping any single column disables it.
				if (Beans.isDesignTime() && identifierColumn == null && titleColumn == null && locationColumn == null && descriptionColumn == null
						&& beginDateColumn == null && endDateColumn == null && allDayColumn == null && categoryColumn == null)
				{
					IRowDefinition rowDef = dataBook.getRowDefinition();
					
					// A column named "ID" wins over the primary key; otherwise the first primary
					// key column is used.
					if (rowDef.getColumnDefinitionIndex("ID") >= 0)
					{
						identifierColumn = "ID";
					}
					else if (rowDef.getPrimaryKeyColumnNames() != null && rowDef.getPrimaryKeyColumnNames().length > 0)
					{
						identifierColumn = rowDef.getPrimaryKeyColumnNames()[0];
					}
					
					if (rowDef.getColumnDefinitionIndex("TITLE") >= 0)
					{
						titleColumn = "TITLE";
					}
					
					if (rowDef.getColumnDefinitionIndex("LOCATION") >= 0)
					{
						locationColumn = "LOCATION";
					}
					
					if (rowDef.getColumnDefinitionIndex("DESCRIPTION") >= 0)
					{
						descriptionColumn = "DESCRIPTION";
					}
					
					if (rowDef.getColumnDefinitionIndex("CATEGORY") >= 0)
					{
						categoryColumn = "CATEGORY";
					}
					
					if (rowDef.getColumnDefinitionIndex("ALL_DAY") >= 0)
					{
						allDayColumn = "ALL_DAY";
					}
					else if (rowDef.getColumnDefinitionIndex("ALLDAY") >= 0)
					{
						allDayColumn = "ALLDAY";
					}
					
					// Slots still empty are filled in column order from columns not already taken.
					// Example: string columns A, B, C, D with no named matches give title A,
					// location B, description C, category D.
					for (ColumnDefinition colDef : rowDef.getColumnDefinitions())
					{
						String name = colDef.getName();
						
						if (titleColumn == null && !name.equals(locationColumn) && !name.equals(descriptionColumn) && !name.equals(categoryColumn)
								&& colDef.getDataType() instanceof StringDataType)
						{
							titleColumn = name;
						}
						
						if (locationColumn == null && !name.equals(titleColumn) && !name.equals(descriptionColumn) && !name.equals(categoryColumn)
								&& colDef.getDataType() instanceof StringDataType)
						{
							locationColumn = name;
						}

						if (descriptionColumn == null && !name.equals(titleColumn) && !name.equals(locationColumn) && !name.equals(categoryColumn)
								&& colDef.getDataType() instanceof StringDataType)
						{
							descriptionColumn = name;
						}
						
						if (categoryColumn == null && !name.equals(titleColumn) && !name.equals(locationColumn) && !name.equals(descriptionColumn)
								&& colDef.getDataType() instanceof StringDataType)
						{
							categoryColumn = name;
						}

						// The first timestamp column becomes the begin date and the second the end
						// date.
						if (beginDateColumn == null && !name.equals(endDateColumn) && colDef.getDataType() instanceof TimestampDataType)
						{
							beginDateColumn = name;
						}

						if (endDateColumn == null && !name.equals(beginDateColumn) && colDef.getDataType() instanceof TimestampDataType)
						{
							endDateColumn = name;
						}

						// Without an ALL_DAY or ALLDAY column, the first string column of size 1
						// is used, even if it was also picked for another slot.
						if (allDayColumn == null && colDef.getDataType() instanceof StringDataType && ((StringDataType)colDef.getDataType()).getSize() == 1)
						{
							allDayColumn = name;
						}
					}
				}
				
				// The control acts as its own appointment model only when a book is set and the
				// component is notified.
				setAppointmentModel(this);
				
				repaint();
			}
		}
	}

	/**
	 * Sets the appointment data into the current data book row (selected row).
	 * 
	 * @param pAppointment the appointment to set into the data book
	 * @throws ModelException if any data book operation fails
	 */
	protected void setAppointmentValues(Appointment pAppointment) throws ModelException
	{
		// Expects dataBook to be set and the target row selected; the callers check the book and
		// select or insert the row first.
		if (titleColumn != null)
		{
			dataBook.setValue(titleColumn, pAppointment.getTitle());
		}
		if (locationColumn != null)
		{
			dataBook.setValue(locationColumn, pAppointment.getLocation());
		}
		if (descriptionColumn != null)
		{
			dataBook.setValue(descriptionColumn, pAppointment.getDescription());
		}
		if (beginDateColumn != null)
		{
			dataBook.setValue(beginDateColumn, pAppointment.getBeginDate());
		}
		if (endDateColumn != null)
		{
			dataBook.setValue(endDateColumn, pAppointment.getEndDate());
		}
		if (allDayColumn != null)
		{
			ColumnDefinition colDef = dataBook.getRowDefinition().getColumnDefinition(allDayColumn);
			Object[] allowedValues = colDef.getAllowedValues();
			
			// Allowed values come from the column, else from a choice editor, else from a check
			// box editor as {selected, deselected}.
			if (allowedValues == null)
			{
				ICellEditor cellEditor = colDef.getDataType().getCellEditor();
				if (cellEditor instanceof IChoiceCellEditor)
				{
					allowedValues = ((IChoiceCellEditor)cellEditor).getAllowedValues();
				}
				else if (cellEditor instanceof ICheckBoxCellEditor)
				{
					allowedValues = new Object[] {((ICheckBoxCellEditor)cellEditor).getSelectedValue(), ((ICheckBoxCellEditor)cellEditor).getDeselectedValue()};
				}
			}
			
			Object allDay;
			if (pAppointment.isAllDay())
			{
				if (allowedValues != null && allowedValues.length > 0)
				{
					// Index 0 is taken as the all-day value and index 1 as the not-all-day value,
					// so their order in the allowed values matters.
					allDay = allowedValues[0];
				}
				else
				{
					// Without allowed values, all day is stored as "Y" and not-all-day as null.
					allDay = "Y";
				}
			}
			else
			{
				if (allowedValues != null && allowedValues.length > 1)
				{
					allDay = allowedValues[1];
				}
				else
				{
					allDay = null;
				}
			}
			dataBook.setValue(allDayColumn, allDay);
		}
		if (categoryColumn != null)
		{
			dataBook.setValue(categoryColumn, pAppointment.getCategory());
		}
	}
	
}
