/*
 * Holds a row of values in memory, indexed like the columns of its row definition, and tells
 * listeners and controls when values change. setValues resolves the column names to indexes,
 * converts every value to its column's type, keeps a copy of the row, writes only values that
 * differ and then dispatches one event to the general and per-column handlers before repainting
 * the controls. The values array can be shorter than the definition, since columns may be added
 * after the row was made; reads past its end give null and writes grow it. Subclasses reuse the
 * protected steps and can switch events off through isDispatchEventsEnabledInternal.
 */
package com.obnodor.rad.model.mem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.DataRowHandler;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;

/**
 * A detached row of values in memory. Value changes are told to the listeners of {@link #eventValuesChanged()} and
 * to the registered controls. A row can also carry named objects (see {@link #putObject(String, Object)}).
 */
public class DataRow implements IDataRow
{
	/** the row definition. */
	protected IRowDefinition rowDefinition;
	
	/** the values, by column index. */
	protected Object[] values;
	
	/** the handler of value changes. */
	private DataRowHandler eventValuesChanged;
	
	/** the handlers of value changes per column. */
	private Map<String, DataRowHandler> columnEventHandlers;
	
	/** whether value changes are being told to the listeners. */
	private boolean dispatchingValuesChanged;
	
	/** the registered controls. */
	private List<IControl> controls;
	
	/** the named objects. */
	private Map<String, Object> objects;

	/**
	 * Creates a row with an empty row definition.
	 */
	public DataRow()
	{
		this(null);
	}

	/**
	 * Creates a row of a row definition with null values.
	 * 
	 * @param pRowDefinition the row definition, <code>null</code> for an empty one
	 */
	public DataRow(IRowDefinition pRowDefinition)
	{
		this(pRowDefinition, null);
	}

	/**
	 * Creates a row of a row definition with values.
	 * 
	 * @param pRowDefinition the row definition, <code>null</code> for an empty one
	 * @param pValues the values by column index (taken over), <code>null</code> for null values
	 */
	protected DataRow(IRowDefinition pRowDefinition, Object[] pValues)
	{
		// A null definition becomes an empty RowDefinition, so rowDefinition is never null
		// afterwards.
		rowDefinition = pRowDefinition == null ? new RowDefinition() : pRowDefinition;
		// Without values the array is sized to the current column count and filled with nulls.
		values = pValues == null ? new Object[rowDefinition.getColumnCount()] : pValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public IRowDefinition getRowDefinition()
	{
		return rowDefinition;
	}

	/**
	 * Gets the index of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the index
	 * @throws ModelException if the column does not exist
	 */
	protected int getColumnIndex(String pColumnName) throws ModelException
	{
		int index = rowDefinition.getColumnDefinitionIndex(pColumnName);
		
		// Unknown names throw instead of returning a negative index, so callers can use the index
		// directly.
		if (index < 0)
		{
			throw new ModelException("Column '" + pColumnName + "' doesn't exist!");
		}
		
		return index;
	}

	/**
	 * Gets the indexes of columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the indexes
	 * @throws ModelException if a column does not exist
	 */
	protected int[] getColumnIndexes(String[] pColumnNames) throws ModelException
	{
		// Null means every column in definition order: with 3 columns the result is {0, 1, 2}.
		if (pColumnNames == null)
		{
			int[] result = new int[rowDefinition.getColumnCount()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = i;
			}
			
			return result;
		}
		
		int[] result = new int[pColumnNames.length];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = getColumnIndex(pColumnNames[i]);
		}
		
		return result;
	}

	/**
	 * Gets the value at a column index (columns added after the row was made have null values).
	 * 
	 * @param pIndex the column index
	 * @return the value
	 */
	protected Object getValueAt(int pIndex)
	{
		// Example: a row made with 3 columns whose definition now has 4 returns null for index 3
		// instead of failing.
		return pIndex < values.length ? values[pIndex] : null;
	}

	/**
	 * Sets the value at a column index without conversion and events.
	 * 
	 * @param pIndex the column index
	 * @param pValue the value
	 */
	protected void setValueAt(int pIndex, Object pValue)
	{
		if (pIndex >= values.length)
		{
			// The array grows to at least the column count: length 3, 5 columns and a write at
			// index 3 give a new array of length 5.
			values = Arrays.copyOf(values, Math.max(pIndex + 1, rowDefinition.getColumnCount()));
		}
		
		values[pIndex] = pValue;
	}

	/**
	 * Gets a copy of all values, by column index.
	 * 
	 * @return the values
	 */
	protected Object[] getValuesCopy()
	{
		// The copy is padded to the column count, so it always covers every column of the
		// definition.
		return Arrays.copyOf(values, Math.max(values.length, rowDefinition.getColumnCount()));
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(String pColumnName) throws ModelException
	{
		return getValueAt(getColumnIndex(pColumnName));
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(int pColumnIndex) throws ModelException
	{
		// Going through the name keeps a single path for reading values, including the range check
		// for missing columns.
		return getValue(getRowDefinition().getColumnDefinition(pColumnIndex).getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValueAsString(String pColumnName) throws ModelException
	{
		Object value = getValue(pColumnName);
		
		if (value == null)
		{
			return null;
		}
		
		// The text comes from the column's data type, so it is formatted for that type rather than
		// by the value's own toString.
		return rowDefinition.getColumnDefinition(pColumnName).getDataType().convertToString(value);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getValues(String... pColumnNames) throws ModelException
	{
		String[] names = pColumnNames == null ? rowDefinition.getColumnNames() : pColumnNames;
		Object[] result = new Object[names.length];
		
		for (int i = 0; i < names.length; i++)
		{
			result[i] = getValue(names[i]);
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getValuesAsString(String... pColumnNames) throws ModelException
	{
		String[] names = pColumnNames == null ? rowDefinition.getColumnNames() : pColumnNames;
		String[] result = new String[names.length];
		
		for (int i = 0; i < names.length; i++)
		{
			result[i] = getValueAsString(names[i]);
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValue(String pColumnName, Object pValue) throws ModelException
	{
		setValues(new String[] {pColumnName}, new Object[] {pValue});
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValues(String[] pColumnNames, Object[] pValues) throws ModelException
	{
		int[] indexes = getColumnIndexes(pColumnNames);
		// Everything is converted before anything is written, so one invalid value leaves the row
		// unchanged.
		Object[] converted = convertValues(indexes, pValues);
		
		// The copy is taken before writing so listeners can compare the old values with the new
		// ones.
		IDataRow original = createDataRow(null);
		
		String[] changed = setValuesInternal(indexes, converted);
		
		// Setting values equal to the current ones changes nothing and fires no event and no
		// repaint.
		if (changed.length > 0)
		{
			fireValuesChanged(this, changed, original);
			notifyRepaintControls();
		}
	}

	/**
	 * Sets values the way an editor does: like {@link #setValues(String[], Object[])}.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @param pValues the values
	 * @throws ModelException if a column does not exist or a value does not fit
	 */
	public void setEditorValues(String[] pColumnNames, Object[] pValues) throws ModelException
	{
		setValues(pColumnNames, pValues);
	}

	/**
	 * Converts values to the data types of their columns.
	 * 
	 * @param pIndexes the column indexes
	 * @param pValues the values; missing values are null
	 * @return the converted values
	 * @throws ModelException if a value does not fit
	 */
	protected Object[] convertValues(int[] pIndexes, Object[] pValues) throws ModelException
	{
		Object[] result = new Object[pIndexes.length];
		
		for (int i = 0; i < pIndexes.length; i++)
		{
			// Missing values become null: two columns with a one-element array set the second
			// column to null.
			Object value = pValues != null && i < pValues.length ? pValues[i] : null;
			ColumnDefinition coldef = rowDefinition.getColumnDefinition(pIndexes[i]);
			
			try
			{
				result[i] = coldef.getDataType().convertToTypeClass(value);
			}
			catch (ModelException me)
			{
				// The message is wrapped to name the failing column, with the cause kept.
				throw new ModelException("Value of column '" + coldef.getName() + "' is invalid: " + me.getMessage(), me);
			}
		}
		
		return result;
	}

	/**
	 * Sets converted values without events and tells which columns changed.
	 * 
	 * @param pIndexes the column indexes
	 * @param pValues the converted values
	 * @return the names of the changed columns
	 */
	protected String[] setValuesInternal(int[] pIndexes, Object[] pValues)
	{
		List<String> changed = new ArrayList<String>();
		
		for (int i = 0; i < pIndexes.length; i++)
		{
			// valueEquals decides what counts as a change, so 1.0 replacing 1.00 as BigDecimal is
			// not reported.
			if (!valueEquals(getValueAt(pIndexes[i]), pValues[i]))
			{
				setValueAt(pIndexes[i], pValues[i]);
				changed.add(rowDefinition.getColumnDefinition(pIndexes[i]).getName());
			}
		}
		
		return changed.toArray(new String[changed.size()]);
	}

	/**
	 * Gets the columns that would change with new values.
	 * 
	 * @param pIndexes the column indexes
	 * @param pValues the converted values
	 * @return <code>true</code> if a value differs
	 */
	protected boolean isChangedBy(int[] pIndexes, Object[] pValues)
	{
		// Checks the same way setValuesInternal does but stops at the first difference and writes
		// nothing.
		for (int i = 0; i < pIndexes.length; i++)
		{
			if (!valueEquals(getValueAt(pIndexes[i]), pValues[i]))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Tells the listeners of value changes; changes that the listeners make are not told again.
	 * 
	 * @param pChangedRow the row the listeners see as changed
	 * @param pChangedColumns the changed column names
	 * @param pOriginalRow the row before the change
	 * @throws ModelException if a listener fails
	 */
	protected void fireValuesChanged(IDataRow pChangedRow, String[] pChangedColumns, IDataRow pOriginalRow) throws ModelException
	{
		// While listeners are running, changes they make to this row are written but not
		// dispatched again, which prevents recursion.
		if (!isDispatchEventsEnabledInternal() || dispatchingValuesChanged)
		{
			return;
		}
		
		dispatchingValuesChanged = true;
		
		try
		{
			DataRowEvent event = null;
			
			// The event is created only when a handler has listeners, and the same event object is
			// shared with the column handlers.
			if (eventValuesChanged != null && eventValuesChanged.getListenerCount() > 0)
			{
				event = new DataRowEvent(pChangedRow, pChangedColumns, pOriginalRow);
				eventValuesChanged.dispatchEvent(event);
			}
			
			if (columnEventHandlers != null)
			{
				// Each changed column reaches its own handler, and the event still lists all
				// changed columns; a handler shared by no other column runs once per change.
				for (String sColumn : pChangedColumns)
				{
					DataRowHandler handler = columnEventHandlers.get(sColumn);
			
					if (handler != null && handler.getListenerCount() > 0)
					{
						if (event == null)
						{
							event = new DataRowEvent(pChangedRow, pChangedColumns, pOriginalRow);
						}
			
						handler.dispatchEvent(event);
					}
				}
			}
		}
		finally
		{
			// The flag is reset in finally so a failing listener does not block all later events.
			dispatchingValuesChanged = false;
		}
	}

	/**
	 * Gets whether events are dispatched and controls repainted (a data book can switch it off).
	 * 
	 * @return <code>true</code> if enabled
	 */
	protected boolean isDispatchEventsEnabledInternal()
	{
		// Always true here; subclasses override it to suppress events and repaints.
		return true;
	}

	/**
	 * Gets whether two values are equal: numbers by value, bytes by content.
	 * 
	 * @param pValue1 the first value
	 * @param pValue2 the second value
	 * @return <code>true</code> if equal
	 */
	public static boolean valueEquals(Object pValue1, Object pValue2)
	{
		// Same reference, including both null, is equal without further checks.
		if (pValue1 == pValue2)
		{
			return true;
		}
		if (pValue1 == null || pValue2 == null)
		{
			return false;
		}
		// Only BigDecimal pairs are compared by value, ignoring scale; other numbers use equals,
		// so Integer 1 and Long 1 differ.
		if (pValue1 instanceof BigDecimal && pValue2 instanceof BigDecimal)
		{
			return ((BigDecimal)pValue1).compareTo((BigDecimal)pValue2) == 0;
		}
		if (pValue1 instanceof byte[] && pValue2 instanceof byte[])
		{
			// Arrays are compared by content because byte arrays don't override equals.
			return Arrays.equals((byte[])pValue1, (byte[])pValue2);
		}
		
		return pValue1.equals(pValue2);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValueAndRelated(String pColumnName, Object pValue) throws ModelException
	{
		// Only a RowDefinition can supply a link reference; any other definition falls back to a
		// plain setValue.
		ReferenceDefinition link = null;
		
		if (rowDefinition instanceof RowDefinition)
		{
			link = ((RowDefinition)rowDefinition).getLinkReference(pColumnName);
		}
		
		String sReferencedColumn = link == null ? null : link.getReferencedColumnName(pColumnName);
		
		// Without a referenced column or book there is nothing to look up, so only this column is
		// set.
		if (sReferencedColumn == null || link.getReferencedDataBook() == null)
		{
			setValue(pColumnName, pValue);
			return;
		}
		
		String[] columns = link.getColumnNames();
		String[] referencedColumns = link.getReferencedColumnNames();
		// The array starts with nulls, so a null value clears every column of the link.
		Object[] newValues = new Object[columns.length];
		
		if (pValue != null)
		{
			IDataBook book = link.getReferencedDataBook();
			// Example: link columns [CUST_ID, CUST_NAME] referencing [ID, NAME]; setting CUST_ID
			// to 7 searches the referenced book for ID = 7.
			int index = book.searchNext(new Equals(sReferencedColumn, pValue));
			
			if (index >= 0)
			{
				// A match copies all referenced columns, so CUST_ID and CUST_NAME are both taken
				// from the found row.
				newValues = book.getDataRow(index).getValues(referencedColumns);
			}
			else
			{
				for (int i = 0; i < columns.length; i++)
				{
					// No match sets only the given column and leaves the other link columns null,
					// e.g. CUST_ID = 7 and CUST_NAME = null.
					if (columns[i].equals(pColumnName))
					{
						newValues[i] = pValue;
					}
				}
			}
		}
		
		// All link columns are set in one call, so listeners get a single event for the whole
		// change.
		setValues(columns, newValues);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(IDataRow pDataRow, String[] pColumnNames)
	{
		if (pDataRow == null)
		{
			return false;
		}
		
		// Null means the columns of this row are compared, so the other row must have all of them.
		String[] names = pColumnNames == null ? rowDefinition.getColumnNames() : pColumnNames;
		
		try
		{
			for (String sName : names)
			{
				if (!valueEquals(getValue(sName), pDataRow.getValue(sName)))
				{
					return false;
				}
			}
			
			return true;
		}
		catch (ModelException me)
		{
			// A column missing in either row makes them unequal instead of throwing.
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow createDataRow(String[] pColumnNames) throws ModelException
	{
		if (pColumnNames == null)
		{
			String[] names = rowDefinition.getColumnNames();
			Object[] copy = new Object[names.length];
			
			for (int i = 0; i < names.length; i++)
			{
				// Values are read through getValue, so the copy is a new array sized to the
				// definition with nulls for columns the array doesn't yet cover.
				copy[i] = getValue(names[i]);
			}
			
			return new DataRow(rowDefinition, copy);
		}
		
		// A subset gets its own row definition created from this one, with values in the requested
		// order.
		return new DataRow(rowDefinition.createRowDefinition(pColumnNames), getValues(pColumnNames));
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow createEmptyDataRow(String[] pColumnNames) throws ModelException
	{
		if (pColumnNames == null)
		{
			// The empty row shares this row's definition but has no values, listeners or controls.
			return new DataRow(rowDefinition);
		}
		
		return new DataRow(rowDefinition.createRowDefinition(pColumnNames));
	}

	/**
	 * {@inheritDoc}
	 */
	public DataRowHandler eventValuesChanged()
	{
		// Handlers are created on first request, so rows that nobody listens to keep none.
		if (eventValuesChanged == null)
		{
			eventValuesChanged = new DataRowHandler();
		}
		
		return eventValuesChanged;
	}

	/**
	 * {@inheritDoc}
	 */
	public DataRowHandler eventValuesChanged(String pColumnName)
	{
		// A null column name means the handler for changes of any column.
		if (pColumnName == null)
		{
			return eventValuesChanged();
		}
		
		if (columnEventHandlers == null)
		{
			// The map and each per-column handler are created on first request and reused
			// afterwards.
			columnEventHandlers = new HashMap<String, DataRowHandler>();
		}
		
		DataRowHandler handler = columnEventHandlers.get(pColumnName);
		
		if (handler == null)
		{
			handler = new DataRowHandler();
			columnEventHandlers.put(pColumnName, handler);
		}
		
		return handler;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addControl(IControl pControl)
	{
		if (controls == null)
		{
			controls = new ArrayList<IControl>();
		}
		
		// Null and already registered controls are not added, so each control is repainted once.
		if (pControl != null && !controls.contains(pControl))
		{
			controls.add(pControl);
		}
		
		// The row registers itself with its RowDefinition, but a data book does not; this happens
		// even when the control was a duplicate or null.
		if (!(this instanceof IDataBook) && rowDefinition instanceof RowDefinition)
		{
			((RowDefinition)rowDefinition).addDataRow(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeControl(IControl pControl)
	{
		if (controls != null)
		{
			controls.remove(pControl);
		}
		
		// The row is unregistered from its definition only after its last control is gone.
		if (!hasControls() && rowDefinition instanceof RowDefinition)
		{
			((RowDefinition)rowDefinition).removeDataRow(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IControl[] getControls()
	{
		// Returning a new array lets the loops below run while controls add or remove themselves.
		return controls == null ? new IControl[0] : controls.toArray(new IControl[controls.size()]);
	}

	/**
	 * Gets whether controls are registered.
	 * 
	 * @return <code>true</code> if there are controls
	 */
	public boolean hasControls()
	{
		return controls != null && !controls.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaintControls()
	{
		// Repaints are suppressed exactly when events are.
		if (isDispatchEventsEnabledInternal())
		{
			for (IControl control : getControls())
			{
				control.notifyRepaint();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditingControls() throws ModelException
	{
		for (IControl control : getControls())
		{
			// The first control that fails stops the loop, and its exception reaches the caller.
			control.saveEditing();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditingControls()
	{
		for (IControl control : getControls())
		{
			control.cancelEditing();
		}
	}

	/**
	 * Gets a named object carried by this row.
	 * 
	 * @param pName the name
	 * @return the object, or <code>null</code>
	 */
	public Object getObject(String pName)
	{
		return objects == null ? null : objects.get(pName);
	}

	/**
	 * Puts a named object onto this row; <code>null</code> removes it.
	 * 
	 * @param pName the name
	 * @param pObject the object
	 * @return the previous object, or <code>null</code>
	 */
	public Object putObject(String pName, Object pObject)
	{
		if (pObject == null)
		{
			// Removing never creates the map, and on a row without objects it returns null.
			return objects == null ? null : objects.remove(pName);
		}
		
		if (objects == null)
		{
			// A LinkedHashMap keeps the objects in the order they were first put.
			objects = new LinkedHashMap<String, Object>();
		}
		
		return objects.put(pName, pObject);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String[] names = rowDefinition.getColumnNames();
		
		for (int i = 0; i < names.length; i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			sb.append(names[i]);
			sb.append('=');
			
			try
			{
				sb.append(getValue(names[i]));
			}
			catch (ModelException me)
			{
				// A value that can't be read is shown as '?' so toString never throws.
				sb.append('?');
			}
		}
		
		return getClass().getSimpleName() + "[" + sb + "]";
	}

}	// DataRow
