/*
 * Edits one appointment through an in-memory data row with one editor per field. The constructor
 * fills the row from the calendar's current appointment, or presets only the begin date and a
 * false all-day flag for a new one. It then lays out one label and one editor per column, in
 * definition order. getAppointment later flushes the editors into the row and copies the values
 * onto either the result of clone() on the calendar's appointment or a new appointment, so the
 * setters never act on the calendar's own instance.
 */
package com.obnodor.apps.components.calendar;

import java.util.Date;

import com.obnodor.rad.model.mem.DataRow;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;

/**
 * The <code>DefaultAppointmentDialog</code> edits the title, location, begin, end, all day flag,
 * category and description of an appointment. It shows the appointment of the calendar, or a new
 * appointment on the calendar date.
 */
public class DefaultAppointmentDialog extends AbstractAppointmentDialog
{
	/** The edited values. */
	private transient DataRow row;

	/** The editors. */
	private transient UIEditor[] editors;

	/** Whether the appointment can be edited. */
	private boolean editable = true;

	/**
	 * Creates a new instance of <code>DefaultAppointmentDialog</code>.
	 *
	 * @param pCalendar the calendar
	 */
	public DefaultAppointmentDialog(UICalendar pCalendar)
	{
		super(pCalendar);

		try
		{
			// The order of these columns sets both the order of the values below and the order of
			// the rows in the form.
			RowDefinition rowdef = new RowDefinition();
			rowdef.addColumnDefinition(createColumn("TITLE", "Title", new StringDataType()));
			rowdef.addColumnDefinition(createColumn("LOCATION", "Location", new StringDataType()));
			rowdef.addColumnDefinition(createColumn("BEGIN_DATE", "Begin", new TimestampDataType()));
			rowdef.addColumnDefinition(createColumn("END_DATE", "End", new TimestampDataType()));
			rowdef.addColumnDefinition(createColumn("ALL_DAY", "All day", new BooleanDataType()));
			rowdef.addColumnDefinition(createColumn("CATEGORY", "Category", new StringDataType()));
			rowdef.addColumnDefinition(createColumn("DESCRIPTION", "Description", new StringDataType()));

			row = new DataRow(rowdef);

			Appointment appointment = pCalendar.getAppointment();

			if (appointment != null)
			{
				// Values are matched to getColumnNames() by position, so this array must follow
				// the column order above.
				row.setValues(rowdef.getColumnNames(),
							  new Object[] {appointment.getTitle(), appointment.getLocation(), appointment.getBeginDate(), appointment.getEndDate(),
											Boolean.valueOf(appointment.isAllDay()), appointment.getCategory(), appointment.getDescription()});
			}
			else
			{
				// A new appointment starts at the calendar date, which doDayClicked sets to the
				// clicked day's midnight.
				row.setValue("BEGIN_DATE", pCalendar.getDate());
				row.setValue("ALL_DAY", Boolean.FALSE);
			}

			UIFormLayout layout = new UIFormLayout();

			UIPanel panel = (UIPanel)getComponent();
			panel.setLayout(layout);

			String[] columns = rowdef.getColumnNames();
			editors = new UIEditor[columns.length];

			for (int i = 0; i < columns.length; i++)
			{
				// Each editor is bound to its column of row, so edits reach row once they are
				// saved.
				editors[i] = new UIEditor(row, columns[i]);

				panel.add(new UILabel(rowdef.getColumnDefinition(i).getLabel()), layout.getConstraints(0, i));
				panel.add(editors[i], layout.getConstraints(1, i, -1, i));
			}
		}
		catch (ModelException me)
		{
			// The column definitions and values here are fixed, so a ModelException is rethrown as
			// an unchecked exception.
			throw new IllegalStateException(me.getMessage(), me);
		}
	}

	/**
	 * Creates a column.
	 *
	 * @param pName the name
	 * @param pLabel the label
	 * @param pDataType the data type
	 * @return the column
	 */
	private static ColumnDefinition createColumn(String pName, String pLabel, jvx.rad.model.datatype.IDataType pDataType)
	{
		ColumnDefinition coldef = new ColumnDefinition(pName, pDataType);
		coldef.setLabel(pLabel);

		return coldef;
	}

	/**
	 * Gets the appointment with the edited values: a copy of the calendar's appointment, or a new
	 * appointment.
	 *
	 * @return the appointment
	 */
	@Override
	public Appointment getAppointment()
	{
		try
		{
			for (UIEditor editor : editors)
			{
				// Pending input in an editor is not yet in row; saving first makes the reads below
				// see it.
				editor.saveEditing();
			}

			Appointment original = getCalendar().getAppointment();
			// Fields the form does not have keep the values carried by the clone.
			Appointment appointment = original != null ? original.clone() : new Appointment();

			appointment.setTitle((String)row.getValue("TITLE"));
			appointment.setLocation((String)row.getValue("LOCATION"));
			appointment.setBeginDate((Date)row.getValue("BEGIN_DATE"));
			appointment.setEndDate((Date)row.getValue("END_DATE"));
			// A null all-day value counts as false.
			appointment.setAllDay(Boolean.TRUE.equals(row.getValue("ALL_DAY")));
			appointment.setCategory((String)row.getValue("CATEGORY"));
			appointment.setDescription((String)row.getValue("DESCRIPTION"));

			return appointment;
		}
		catch (ModelException me)
		{
			throw new IllegalStateException(me.getMessage(), me);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Sets whether the appointment can be edited.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	public void setEditable(boolean pEditable)
	{
		editable = pEditable;

		// editors is set in the constructor, which throws rather than finish without it.
		for (UIEditor editor : editors)
		{
			editor.setEditable(pEditable);
		}
	}
}
