/*
 * Shows a list of allowed values in a combo box, each under a display text, and holds the chosen
 * value in a private data row that is not bound to any outside data. The constructor builds an
 * in-memory book of VALUE/DISPLAY pairs and a linked cell editor that copies both columns from a
 * picked book row into the selection row. The setters for the value and display arrays rebuild the
 * book through fillValues. setSelectedValue writes the selection row directly and raises
 * settingSelection while doing so. Because of that flag, doSelectionChanged passes on only changes
 * the user makes.
 */
package com.obnodor.apps.components;

import com.obnodor.apps.components.event.SelectionChangedHandler;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>SelectionEditor</code> is a combo box to select one of the allowed values, shown with
 * its display value. It is not bound to a data row: the selection is read with
 * {@link #getSelectedValue()} and reported by {@link #eventSelectionChanged()}.
 */
public class SelectionEditor extends UIEditor
{
	/** The value column. */
	private static final String COLUMN_VALUE = "VALUE";

	/** The display column. */
	private static final String COLUMN_DISPLAY = "DISPLAY";

	/** The allowed values. */
	private transient Object[] allowedValues = new Object[0];

	/** The display values. */
	private String[] displayValues;

	/** The row with the selection. */
	private transient DataRow selectionRow;

	/** The list of allowed values with their display values. */
	private transient MemDataBook valueBook;

	/** The linked cell editor. */
	private transient UILinkedCellEditor cellEditor;

	/** The selection changed event. */
	private transient SelectionChangedHandler eventSelectionChanged;

	/** Whether the selection is set by the program. */
	private transient boolean settingSelection = false;

	/**
	 * Creates a new instance of <code>SelectionEditor</code>.
	 */
	public SelectionEditor()
	{
		super();

		try
		{
			// One row definition serves both the book and the selection row, so the columns the
			// reference maps between them have the same names and types.
			RowDefinition rowdef = new RowDefinition();
			rowdef.addColumnDefinition(new ColumnDefinition(COLUMN_VALUE, new ObjectDataType()));
			rowdef.addColumnDefinition(new ColumnDefinition(COLUMN_DISPLAY, new StringDataType()));

			valueBook = new MemDataBook(rowdef.createRowDefinition(new String[] {COLUMN_VALUE, COLUMN_DISPLAY}));
			valueBook.setName("selectionValues");
			// fillValues inserts rows into the book, which it can only do once the book is open.
			valueBook.open();

			// The reference maps DISPLAY to DISPLAY and VALUE to VALUE, so picking a book row
			// copies both into the selection row; this is the only way VALUE is set by the user,
			// since the editor itself is bound to DISPLAY.
			cellEditor = new UILinkedCellEditor(new ReferenceDefinition(new String[] {COLUMN_DISPLAY, COLUMN_VALUE},
																		valueBook,
																		new String[] {COLUMN_DISPLAY, COLUMN_VALUE}));
			cellEditor.setColumnView(new ColumnView(COLUMN_DISPLAY));
			cellEditor.setTableHeaderVisible(false);
			// With validation on, typed text that matches no book row is not accepted as a
			// selection.
			cellEditor.setValidationEnabled(true);

			selectionRow = new DataRow(rowdef);
			// The listener is found by method name, so doSelectionChanged must stay public with
			// this name and parameter.
			selectionRow.eventValuesChanged().addListener(this, "doSelectionChanged");

			setDataRow(selectionRow);
			setColumnName(COLUMN_DISPLAY);
			setCellEditor(cellEditor);
		}
		catch (ModelException me)
		{
			// Only model errors can occur here; they are rethrown unchecked because the
			// constructor declares no exceptions.
			throw new IllegalStateException(me.getMessage(), me);
		}
	}

	/**
	 * Fills the list of allowed values with their display values.
	 */
	private void fillValues()
	{
		try
		{
			// The whole list is rebuilt on every call, so a change to either array replaces all
			// earlier rows.
			valueBook.deleteAllRows();

			for (int i = 0; i < allowedValues.length; i++)
			{
				valueBook.insert(false);
				valueBook.setValue(COLUMN_VALUE, allowedValues[i]);
				valueBook.setValue(COLUMN_DISPLAY, getDisplayValue(i));
			}

			// The inserted rows are stored in one step after the loop; a model error stops the
			// fill and leaves only the rows inserted so far.
			valueBook.saveAllRows();
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Gets the display value of the allowed value at the index.
	 *
	 * @param pIndex the index
	 * @return the display value, or the value as text
	 */
	private String getDisplayValue(int pIndex)
	{
		// Display texts are matched to values by index, and any gap falls back per entry: values
		// {1, 2, 3} with display {"One"} give "One", "2", "3", and a null value gets a null
		// display.
		if (displayValues != null && pIndex < displayValues.length && displayValues[pIndex] != null)
		{
			return displayValues[pIndex];
		}

		return allowedValues[pIndex] == null ? null : allowedValues[pIndex].toString();
	}

	/**
	 * Reports a changed selection to the listeners.
	 *
	 * @param pEvent the value change
	 */
	public void doSelectionChanged(DataRowEvent pEvent)
	{
		// Changes made by setSelectedValue and changes that do not touch VALUE are not reported;
		// no handler means no listener has been added yet.
		if (!settingSelection && pEvent.isChangedColumnName(COLUMN_VALUE) && eventSelectionChanged != null)
		{
			eventSelectionChanged.dispatchEvent(getSelectedValue());
		}
	}

	/**
	 * Gets the event that is called with the new value after the user changed the selection.
	 *
	 * @return the event
	 */
	public SelectionChangedHandler eventSelectionChanged()
	{
		if (eventSelectionChanged == null)
		{
			eventSelectionChanged = new SelectionChangedHandler();
		}

		return eventSelectionChanged;
	}

	/**
	 * Sets the allowed values.
	 *
	 * @param pValues the values
	 */
	public void setAllowedValues(Object[] pValues)
	{
		// A null array becomes an empty one, so the loops in fillValues and setSelectedValue need
		// no null check; the current selection is kept even if its value is no longer allowed.
		allowedValues = pValues == null ? new Object[0] : pValues;

		fillValues();
	}

	/**
	 * Gets the allowed values.
	 *
	 * @return the values
	 */
	public Object[] getAllowedValues()
	{
		return allowedValues;
	}

	/**
	 * Sets the display values, in the order of the allowed values.
	 *
	 * @param pDisplayValues the display values, <code>null</code> to show the values as text
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		displayValues = pDisplayValues;

		fillValues();
	}

	/**
	 * Gets the display values.
	 *
	 * @return the display values
	 */
	public String[] getDisplayValues()
	{
		return displayValues;
	}

	/**
	 * Gets the selected value.
	 *
	 * @return the value or <code>null</code>
	 */
	public Object getSelectedValue()
	{
		try
		{
			return selectionRow.getValue(COLUMN_VALUE);
		}
		catch (ModelException me)
		{
			throw new IllegalStateException(me.getMessage(), me);
		}
	}

	/**
	 * Selects a value. A value that is not allowed clears the selection.
	 *
	 * @param pValue the value
	 */
	public void setSelectedValue(Object pValue)
	{
		int index = -1;

		// The first equal entry wins, and null matches only a null entry; equality is tested with
		// pValue's equals.
		for (int i = 0; i < allowedValues.length && index < 0; i++)
		{
			if (pValue == null ? allowedValues[i] == null : pValue.equals(allowedValues[i]))
			{
				index = i;
			}
		}

		settingSelection = true;

		try
		{
			// Both columns are written in one call; a value that is not found sets both to null,
			// which clears the selection.
			selectionRow.setValues(new String[] {COLUMN_VALUE, COLUMN_DISPLAY},
								   index < 0 ? new Object[] {null, null} : new Object[] {allowedValues[index], getDisplayValue(index)});
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
		finally
		{
			// The flag is reset even when setValues fails, so later user changes are still
			// reported.
			settingSelection = false;
		}
	}

	/**
	 * Sets whether only allowed values can be selected.
	 *
	 * @param pEnabled <code>true</code> to allow only the allowed values
	 */
	public void setValidationEnabled(boolean pEnabled)
	{
		cellEditor.setValidationEnabled(pEnabled);
	}

	/**
	 * Gets whether only allowed values can be selected.
	 *
	 * @return <code>true</code> if only the allowed values can be selected
	 */
	public boolean isValidationEnabled()
	{
		return cellEditor.isValidationEnabled();
	}
}
