/*
 * Keeps the ordered columns of a row together with a name-to-index map that must stay in step with
 * the column list, plus the primary key and the column views chosen per control class. Adding a
 * column also feeds the default view unless the name is a technical ID column. Data books and
 * detached rows register themselves, so the definition can collect their controls and find a
 * master reference; those two lists are guarded by the instance lock, while the column and view
 * maps are not. createRowDefinition builds a subset with cloned columns and trims the key and the
 * views to the columns that survive.
 */
package jvx.rad.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;

/**
 * The columns of rows, the primary key, and the column views of the controls. A row definition is shared by the data
 * books (and detached rows) that use it.
 */
public class RowDefinition implements IRowDefinition
{
	/** the columns in order. */
	private List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	
	/** the column indexes by name. */
	private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
	
	/** the primary key columns. */
	private String[] primaryKeyColumnNames;
	
	/** the column views by control class (the general view has the key <code>null</code>). */
	private Map<Class<?>, ColumnView> columnViews = new LinkedHashMap<Class<?>, ColumnView>();
	
	/** the default view: the not ignored columns. */
	private ColumnView defaultColumnView = new ColumnView();
	
	/** the data books that use this row definition. */
	private List<IDataBook> dataBooks = new ArrayList<IDataBook>();
	
	/** the detached rows with controls that use this row definition. */
	private List<IDataRow> dataRows = new ArrayList<IDataRow>();

	/**
	 * Creates an empty row definition.
	 */
	public RowDefinition()
	{
	}

	/**
	 * Gets whether a column is a technical column that views do not show by default: "ID" and names ending with "_ID".
	 * 
	 * @param pColumnName the column name
	 * @return <code>true</code> if the column is ignored
	 */
	public static boolean isColumnIgnored(String pColumnName)
	{
		// A null name counts as ignored, so it never reaches the default view.
		if (pColumnName == null)
		{
			return true;
		}
		
		String sName = pColumnName.toUpperCase();
		
		// The check ignores case: "customer_id" becomes "CUSTOMER_ID" and is ignored, while
		// "IDENT" and "IDX" are kept.
		return sName.equals("ID") || sName.endsWith("_ID");
	}

	/**
	 * {@inheritDoc}
	 */
	public void addColumnDefinition(ColumnDefinition pColumnDefinition) throws ModelException
	{
		String sName = pColumnDefinition.getName();
		
		// The duplicate check comes before setRowDefinition, so a rejected column is left
		// unchanged.
		if (columnIndexes.containsKey(sName))
		{
			throw new ModelException("Column '" + sName + "' already exists!");
		}
		
		pColumnDefinition.setRowDefinition(this);
		
		// The index is the list size before the add, so the map entry points at the slot the
		// column is about to take; with two columns present, a new column gets index 2.
		columnIndexes.put(sName, Integer.valueOf(columns.size()));
		columns.add(pColumnDefinition);
		
		if (!isColumnIgnored(sName))
		{
			defaultColumnView.addColumnNames(sName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount()
	{
		return columns.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnDefinition getColumnDefinition(String pColumnName) throws ModelException
	{
		// A null name is rejected here instead of being looked up as a map key, so it always
		// throws.
		Integer index = pColumnName == null ? null : columnIndexes.get(pColumnName);
		
		if (index == null)
		{
			throw new ModelException("Column '" + pColumnName + "' doesn't exist!");
		}
		
		return columns.get(index.intValue());
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnDefinition getColumnDefinition(int pColumnIndex)
	{
		// There is no range check, so an index outside 0..getColumnCount()-1 throws ArrayList's
		// IndexOutOfBoundsException.
		return columns.get(pColumnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnDefinitionIndex(String pColumnName)
	{
		Integer index = pColumnName == null ? null : columnIndexes.get(pColumnName);
		
		return index == null ? -1 : index.intValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsColumnName(String pColumnName)
	{
		return getColumnDefinitionIndex(pColumnName) >= 0;
	}

	/**
	 * Gets the indexes of columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the indexes
	 * @throws ModelException if a column does not exist
	 */
	public int[] getColumnDefinitionIndexes(String[] pColumnNames) throws ModelException
	{
		// Null means all columns in definition order: with three columns the result is {0, 1, 2}.
		if (pColumnNames == null)
		{
			int[] result = new int[columns.size()];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = i;
			}
			
			return result;
		}
		
		int[] result = new int[pColumnNames.length];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = getColumnDefinitionIndex(pColumnNames[i]);
			
			// The first unknown name aborts the whole call; an empty array gives an empty result.
			if (result[i] < 0)
			{
				throw new ModelException("Column '" + pColumnNames[i] + "' doesn't exist!");
			}
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnDefinition[] getColumnDefinitions()
	{
		return columns.toArray(new ColumnDefinition[columns.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getColumnNames()
	{
		String[] names = new String[columns.size()];
		
		for (int i = 0; i < names.length; i++)
		{
			names[i] = columns.get(i).getName();
		}
		
		return names;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getPrimaryKeyColumnNames()
	{
		// A copy is returned, so callers can't change the stored key.
		return primaryKeyColumnNames == null ? null : primaryKeyColumnNames.clone();
	}

	/**
	 * Sets the primary key columns.
	 * 
	 * @param pColumnNames the column names, or <code>null</code>
	 * @throws ModelException if a column does not exist
	 */
	public void setPrimaryKeyColumnNames(String... pColumnNames) throws ModelException
	{
		if (pColumnNames != null)
		{
			// The result is discarded; the call only validates the names, and because it throws
			// before the assignment, a failing call keeps the old key.
			getColumnDefinitionIndexes(pColumnNames);
		}
		
		primaryKeyColumnNames = pColumnNames == null ? null : pColumnNames.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView(Class<?> pTargetControl)
	{
		// The lookup order is the exact class, then the first registered superclass or interface
		// in insertion order, then the general view under the null key, then the default view. A
		// null class skips the search and gets the general view or the default view.
		ColumnView view = columnViews.get(pTargetControl);
		
		if (view == null && pTargetControl != null)
		{
			for (Map.Entry<Class<?>, ColumnView> entry : columnViews.entrySet())
			{
				// The null key is skipped because isAssignableFrom can't be called on it; the
				// general view is read only after the loop.
				if (entry.getKey() != null && entry.getKey().isAssignableFrom(pTargetControl))
				{
					return entry.getValue();
				}
			}
			
			view = columnViews.get(null);
		}
		
		return view != null ? view : defaultColumnView;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(Class<?> pTargetControl, ColumnView pColumnView) throws ModelException
	{
		if (pColumnView == null)
		{
			columnViews.remove(pTargetControl);
		}
		else
		{
			// Like the primary key, the names are only validated, so a view naming an unknown
			// column is never stored.
			getColumnDefinitionIndexes(pColumnView.getColumnNames());
			
			columnViews.put(pTargetControl, pColumnView);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?>[] getColumnViewClasses()
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		
		for (Class<?> clazz : columnViews.keySet())
		{
			// The general view under the null key is left out; only real control classes are
			// returned.
			if (clazz != null)
			{
				classes.add(clazz);
			}
		}
		
		return classes.toArray(new Class<?>[classes.size()]);
	}

	/**
	 * Gets the default view: the not ignored columns in their order.
	 * 
	 * @return the default column view
	 */
	public ColumnView getDefaultColumnView()
	{
		return defaultColumnView;
	}

	/**
	 * {@inheritDoc}
	 */
	public RowDefinition createRowDefinition(String[] pColumnNames) throws ModelException
	{
		RowDefinition rowdef = new RowDefinition();
		
		for (int index : getColumnDefinitionIndexes(pColumnNames))
		{
			// Each column is cloned, so addColumnDefinition binds the copy to the new definition
			// and the source column keeps this one; the copy's default view is rebuilt from the
			// same ignore rule.
			rowdef.addColumnDefinition(columns.get(index).clone());
		}
		
		if (primaryKeyColumnNames != null)
		{
			boolean bAll = true;
			
			for (String sName : primaryKeyColumnNames)
			{
				bAll &= rowdef.getColumnDefinitionIndex(sName) >= 0;
			}
			
			// The key is copied only if all its columns survive: with key {"ID"} and subset
			// {"NAME"}, the new definition has no key.
			if (bAll)
			{
				rowdef.primaryKeyColumnNames = primaryKeyColumnNames.clone();
			}
		}
		
		for (Map.Entry<Class<?>, ColumnView> entry : columnViews.entrySet())
		{
			List<String> names = new ArrayList<String>();
			
			for (String sName : entry.getValue().getColumnNames())
			{
				if (rowdef.getColumnDefinitionIndex(sName) >= 0)
				{
					names.add(sName);
				}
			}
			
			// Every view is kept under the same class, with only the surviving names; it is put
			// directly into the map, skipping setColumnView's validation, because the filter
			// already guarantees the names exist.
			rowdef.columnViews.put(entry.getKey(), new ColumnView(names.toArray(new String[names.size()])));
		}
		
		return rowdef;
	}

	/**
	 * Gets the master reference of the data books that use this row definition.
	 * 
	 * @return the master reference, or <code>null</code>
	 */
	public ReferenceDefinition getMasterReference()
	{
		for (IDataBook book : dataBooks)
		{
			// Data books are checked in registration order, and the first non-null master
			// reference wins.
			if (book.getMasterReference() != null)
			{
				return book.getMasterReference();
			}
		}
		
		return null;
	}

	/**
	 * Gets whether a column belongs to the master reference.
	 * 
	 * @param pColumnName the column name
	 * @return <code>true</code> if it links to the master
	 */
	public boolean isMasterLinkColumn(String pColumnName)
	{
		ReferenceDefinition ref = getMasterReference();
		
		return ref != null && Arrays.asList(ref.getColumnNames()).contains(pColumnName);
	}

	/**
	 * Gets the link reference of a column: the reference of its linked cell editor, if it has one.
	 * 
	 * @param pColumnName the column name
	 * @return the link reference, or <code>null</code> if the column does not exist or has no link
	 * @throws IllegalStateException if the reference of the editor can not be read
	 */
	public ReferenceDefinition getLinkReference(String pColumnName)
	{
		int index = getColumnDefinitionIndex(pColumnName);
		
		if (index < 0)
		{
			return null;
		}
		
		// The int overload is used because the index was just found, so no ModelException can
		// arise.
		Object editor = getColumnDefinition(index).getDataType().getCellEditor();
		
		if (editor != null)
		{
			try
			{
				// Reflection finds a public no-argument getLinkReference on any editor class; an
				// editor without it counts as unlinked, and a result that is not a
				// ReferenceDefinition also gives null.
				Method method = editor.getClass().getMethod("getLinkReference");
				Object result = method.invoke(editor);
				
				if (result instanceof ReferenceDefinition)
				{
					return (ReferenceDefinition)result;
				}
			}
			catch (NoSuchMethodException nsme)
			{
				// no linked cell editor
			}
			catch (Exception e)
			{
				// Any other failure of the reflective call is wrapped, so callers see an unchecked
				// exception with the column name.
				throw new IllegalStateException("Link reference of '" + pColumnName + "' can not be read!", e);
			}
		}
		
		return null;
	}

	/**
	 * Gets the columns of the link reference of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the linked column names, or <code>null</code> if the column has no link
	 * @throws ModelException if the column does not exist
	 */
	public String[] getLinkReferenceColumnNames(String pColumnName) throws ModelException
	{
		ReferenceDefinition ref = getLinkReference(pColumnName);
		
		return ref == null ? null : ref.getColumnNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void addDataBook(IDataBook pDataBook) throws ModelException
	{
		// Registering the same data book twice keeps a single entry.
		if (!dataBooks.contains(pDataBook))
		{
			dataBooks.add(pDataBook);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void removeDataBook(IDataBook pDataBook)
	{
		dataBooks.remove(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized IDataBook[] getDataBooks()
	{
		return dataBooks.toArray(new IDataBook[dataBooks.size()]);
	}

	/**
	 * Registers a detached row with controls, whose controls {@link #getControls()} gives too.
	 * 
	 * @param pDataRow the data row
	 */
	public synchronized void addDataRow(IDataRow pDataRow)
	{
		if (!dataRows.contains(pDataRow))
		{
			dataRows.add(pDataRow);
		}
	}

	/**
	 * Removes a detached row.
	 * 
	 * @param pDataRow the data row
	 */
	public synchronized void removeDataRow(IDataRow pDataRow)
	{
		dataRows.remove(pDataRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized IControl[] getControls()
	{
		List<IControl> controls = new ArrayList<IControl>();
		// Data books are used as rows here, so their controls are gathered together with those of
		// the detached rows, data books first.
		List<IDataRow> rows = new ArrayList<IDataRow>(dataBooks);
		
		rows.addAll(dataRows);
		
		for (IDataRow row : rows)
		{
			for (IControl control : row.getControls())
			{
				// A control shared by several rows appears once, at its first position.
				if (!controls.contains(control))
				{
					controls.add(control);
				}
			}
		}
		
		return controls.toArray(new IControl[controls.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// With columns ID and NAME this gives "RowDefinition[ID, NAME]".
		return "RowDefinition" + Arrays.toString(getColumnNames());
	}

}	// RowDefinition
