/*
 * Turns a value typed into an editor into a filter on a data book. The editor is bound to a
 * private one-column search row. Each stored change of that row calls doValueChanged, which runs
 * the static applyFilter over every FilterEditor registered as a control of the same book and
 * joins their conditions with AND. Each editor builds its condition from its search value, column,
 * filter type, null and mandatory flags, and an optional additional condition. Settings shared by
 * all editors of a book live in static weak maps keyed by the book. The search row is rebuilt
 * whenever the data row or column changes, and a string value is kept across the rebuild.
 */
package com.obnodor.apps.components;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.DataRow;

import java.util.Map;
import java.util.WeakHashMap;

import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Greater;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Less;
import jvx.rad.model.condition.LessEquals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.Or;
import jvx.rad.model.condition.StartsWithIgnoreCase;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.DataRowHandler;
import jvx.rad.model.ui.IControl;

/**
 * A {@link FilterEditor} is an editor for a search value that filters its data book. The data book
 * is set with {@link #setDataRow(IDataRow)}; the editor itself edits an internal search row. With a
 * column name the value is compared with that column (see {@link #setFilterType(int)}), without
 * one a full text search over the full text columns (or the filterable columns of the table view)
 * is done. All filter editors of a data book are combined with AND.
 */
public class FilterEditor extends UIEditor
{
	//****************************************************************
	// Constants
	//****************************************************************

	/** Full text search, or "contains" for string columns and "equals" otherwise with a column. */
	public static final int FILTER_TYPE_DEFAULT = -1;

	/** Like search (ignoring case), wildcards <code>*</code> and <code>?</code> are allowed. */
	public static final int FILTER_TYPE_LIKE = 0;

	/** Equals search. */
	public static final int FILTER_TYPE_EQUALS = 1;

	/** Less search. */
	public static final int FILTER_TYPE_LESS = 2;

	/** Less or equals search. */
	public static final int FILTER_TYPE_LESS_EQUALS = 3;

	/** Greater search. */
	public static final int FILTER_TYPE_GREATER = 4;

	/** Greater or equals search. */
	public static final int FILTER_TYPE_GREATER_EQUALS = 5;

	/** Contains search (ignoring case). */
	public static final int FILTER_TYPE_CONTAINS = 6;

	/** Starts with search (ignoring case). */
	public static final int FILTER_TYPE_STARTS_WITH = 7;

	/** The column of the internal search row. */
	private static final String SEARCH_COLUMN = "SEARCH";

	//****************************************************************
	// Members
	//****************************************************************

	/** The data books, where a search value is mandatory in at least one filter editor. */
	private static Map<IDataBook, Boolean> anySearchMandatory = new WeakHashMap<IDataBook, Boolean>();

	/** The data books, whose master data books are filtered too. */
	private static Map<IDataBook, Boolean> filterMasterDataBooks = new WeakHashMap<IDataBook, Boolean>();

	/** The filtered data row (usually a data book). */
	private transient IDataRow filterDataRow;

	/** The filtered column, or <code>null</code> for full text search. */
	private transient String filterColumnName;

	/** The internal search row. */
	private transient DataRow searchRow;

	/** The columns for the full text search. */
	private transient String[] fullTextColumnNames;

	/** The additional condition. */
	private transient ICondition additionalCondition;

	/** The filter value changed event. */
	private transient DataRowHandler eventFilterValueChanged;

	/** The filter type. */
	private int filterType = FILTER_TYPE_DEFAULT;

	/** Whether every typed character filters. */
	private boolean autoSearch = false;

	/** Whether a search value is mandatory. */
	private boolean searchMandatory = false;

	/** Whether an empty value searches for <code>null</code>. */
	private boolean searchForNull = false;

	/** Whether rows with <code>null</code> in the column are found too. */
	private boolean includeOrNullCondition = false;

	/** Whether the value changes without filtering. */
	private transient boolean ignoreValueChange = false;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>FilterEditor</code>.
	 */
	public FilterEditor()
	{
		super();

		// Builds a text search row at once, so getValue and setValue work before any data row or
		// column is set; filterDataRow is still null here, so the column is always a string.
		createSearchRow(null);
	}

	/**
	 * Creates a new instance of <code>FilterEditor</code> for the given data book and column.
	 *
	 * @param pDataBook the filtered data book
	 * @param pColumnName the filtered column or <code>null</code> for full text search
	 * @throws ModelException if the column does not exist
	 */
	public FilterEditor(IDataBook pDataBook, String pColumnName) throws ModelException
	{
		// The default constructor builds the text row first. setDataRow then rebuilds it, still as
		// text because no column is stored yet, and setColumnName rebuilds it with the column's
		// data type.
		this();

		setDataRow(pDataBook);
		setColumnName(pColumnName);
	}

	//****************************************************************
	// Overwritten methods
	//****************************************************************

	/**
	 * Gets the filtered data row (usually the data book).
	 *
	 * @return the filtered data row
	 */
	@Override
	public IDataRow getDataRow()
	{
		// The superclass's data row is the internal search row; this returns the filtered row
		// instead, so callers see the book being filtered.
		return filterDataRow;
	}

	/**
	 * Sets the filtered data row (usually the data book). A data book gets this editor as control.
	 *
	 * @param pDataRow the filtered data row
	 */
	@Override
	public void setDataRow(IDataRow pDataRow)
	{
		// Setting the same row again skips re-registration and the rebuild. The old row drops this
		// editor as a control, so its applyFilter no longer collects it.
		if (filterDataRow != pDataRow)
		{
			if (filterDataRow != null)
			{
				filterDataRow.removeControl(this);
			}

			filterDataRow = pDataRow;

			if (filterDataRow != null)
			{
				// Registering as a control is what lets the static applyFilter find this editor
				// among the book's getControls.
				filterDataRow.addControl(this);
			}

			// Rebuilt because the search column copies the data type and label of the stored
			// column from the new row.
			createSearchRow(filterColumnName);
		}
	}

	/**
	 * Gets the filtered column.
	 *
	 * @return the filtered column or <code>null</code> for full text search
	 */
	@Override
	public String getColumnName()
	{
		return filterColumnName;
	}

	/**
	 * Sets the filtered column.
	 *
	 * @param pColumnName the filtered column or <code>null</code> for full text search
	 */
	@Override
	public void setColumnName(String pColumnName)
	{
		filterColumnName = pColumnName;

		// Without a data row, a non-null name still yields a string search column; the typed
		// column follows once setDataRow is called.
		createSearchRow(pColumnName);
	}

	/**
	 * Repaints the editor. The filter editor of a data book is notified together with the book's
	 * other controls.
	 */
	@Override
	public void notifyRepaint()
	{
		// Repaint is skipped until createSearchRow has created the row the editor is bound to.
		if (searchRow != null)
		{
			super.notifyRepaint();
		}
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Creates the internal search row with one column, a copy of the filtered column or a text
	 * column.
	 *
	 * @param pColumnName the filtered column or <code>null</code>
	 */
	private void createSearchRow(String pColumnName)
	{
		try
		{
			// Read before the row is replaced, so that a string value can be carried over below.
			Object oldValue = searchRow != null ? searchRow.getValue(SEARCH_COLUMN) : null;

			ColumnDefinition coldef = null;

			// The column is looked up only when both a name and a data row are known. A
			// ModelException for an unknown column is rethrown below as IllegalArgumentException.
			if (pColumnName != null && filterDataRow != null)
			{
				ColumnDefinition cdFilter = filterDataRow.getRowDefinition().getColumnDefinition(pColumnName);

				// Only the data type and label are copied from the filtered column; its other
				// settings, such as nullability, are not.
				coldef = new ColumnDefinition(SEARCH_COLUMN, cdFilter.getDataType());
				coldef.setLabel(cdFilter.getLabel());
			}

			if (coldef == null)
			{
				// Full text search, or a column name without a data row, gets a string column.
				coldef = new ColumnDefinition(SEARCH_COLUMN, new StringDataType());
			}

			// Nullable, so that clearing the editor can store null, which hasSearchValue treats as
			// no search.
			coldef.setNullable(true);

			RowDefinition rowdef = new RowDefinition();
			rowdef.addColumnDefinition(coldef);

			searchRow = new DataRow(rowdef);
			// Every stored value change of the search row calls doValueChanged, which is found by
			// its method name.
			searchRow.eventValuesChanged().addListener(this, "doValueChanged");

			// Only a string carried into a string column is kept. Text typed for a full text
			// search survives a switch to a string column, while a value from a typed column, such
			// as a number, is dropped. ignoreValueChange stops the restore from filtering.
			if (oldValue instanceof String && coldef.getDataType() instanceof StringDataType)
			{
				ignoreValueChange = true;

				try
				{
					searchRow.setValue(SEARCH_COLUMN, oldValue);
				}
				finally
				{
					ignoreValueChange = false;
				}
			}

			// The superclass edits the search row, not the filtered book; getDataRow and
			// getColumnName are overridden to report the filtered ones.
			super.setDataRow(searchRow);
			super.setColumnName(SEARCH_COLUMN);
		}
		catch (ModelException me)
		{
			// Wrapped as an unchecked exception because setColumnName, setDataRow and the default
			// constructor don't declare ModelException.
			throw new IllegalArgumentException(me.getMessage(), me);
		}
	}

	/**
	 * Filters the data book after the search value was changed, and notifies the listeners of
	 * {@link #eventFilterValueChanged()}.
	 *
	 * @param pEvent the value change of the search row
	 * @throws Throwable if filtering fails
	 */
	public void doValueChanged(DataRowEvent pEvent) throws Throwable
	{
		// Skipped while setAllValues or createSearchRow sets a value, so those changes neither
		// filter nor reach the listeners.
		if (!ignoreValueChange)
		{
			// The filter is applied before the listeners run, so they see the filtered book.
			applyFilter();

			if (eventFilterValueChanged != null)
			{
				eventFilterValueChanged.dispatchEvent(pEvent);
			}
		}
	}

	/**
	 * Gets the event handler, which is called after the search value was changed and the filter
	 * was applied.
	 *
	 * @return the event handler
	 */
	public DataRowHandler eventFilterValueChanged()
	{
		if (eventFilterValueChanged == null)
		{
			// Created lazily; until something asks for it, doValueChanged dispatches nothing.
			eventFilterValueChanged = new DataRowHandler();
		}

		return eventFilterValueChanged;
	}

	/**
	 * Gets the search value.
	 *
	 * @return the search value
	 */
	public Object getValue()
	{
		try
		{
			return searchRow.getValue(SEARCH_COLUMN);
		}
		catch (ModelException me)
		{
			throw new IllegalStateException(me.getMessage(), me);
		}
	}

	/**
	 * Sets the search value and filters the data book.
	 *
	 * @param pValue the search value
	 * @throws ModelException if filtering fails
	 */
	public void setValue(Object pValue) throws ModelException
	{
		// Storing the value fires the search row's change event, which filters through
		// doValueChanged.
		searchRow.setValue(SEARCH_COLUMN, pValue);
	}

	/**
	 * Sets the search value without filtering the data book.
	 *
	 * @param pValue the search value
	 * @throws ModelException if the value can't be set
	 */
	public void setAllValues(Object pValue) throws ModelException
	{
		ignoreValueChange = true;

		try
		{
			searchRow.setValue(SEARCH_COLUMN, pValue);
		}
		finally
		{
			// Reset in finally, so a failing set can't leave later changes unfiltered.
			ignoreValueChange = false;
		}
	}

	/**
	 * Filters the data book with all its filter editors.
	 *
	 * @throws ModelException if filtering fails
	 */
	public void applyFilter() throws ModelException
	{
		// Only a data book can be filtered; with any other data row this does nothing.
		if (filterDataRow instanceof IDataBook)
		{
			applyFilter((IDataBook)filterDataRow);
		}
	}

	/**
	 * Filters the given data book with all filter editors that are its controls, combined with AND.
	 *
	 * @param pDataBook the data book
	 * @throws ModelException if filtering fails
	 */
	public static void applyFilter(IDataBook pDataBook) throws ModelException
	{
		if (pDataBook == null)
		{
			return;
		}

		// All editors of the book are collected, not only the one that changed, so editing one
		// value re-applies every editor's condition.
		And and = new And();
		boolean bAnyValue = false;
		String sAnyColumn = null;

		for (IControl control : pDataBook.getControls())
		{
			if (control instanceof FilterEditor)
			{
				FilterEditor editor = (FilterEditor)control;

				// Records whether any editor holds a value, even if that editor yields no
				// condition, e.g. a full text editor on a plain data row.
				if (editor.hasSearchValue())
				{
					bAnyValue = true;
				}

				ICondition cond = editor.getFilterCondition();

				if (cond != null)
				{
					and.and(cond);
				}

				// The last editor with a column wins; the name only serves for the no-row
				// condition below.
				if (editor.filterColumnName != null)
				{
					sAnyColumn = editor.filterColumnName;
				}
			}
		}

		// With anySearchMandatory set and every editor empty, a condition that matches no row
		// hides all rows. Without any editor column, the book's first column is used, and a book
		// with no columns is not restricted by this rule.
		if (!bAnyValue && isAnySearchMandatory(pDataBook))
		{
			if (sAnyColumn == null && pDataBook.getRowDefinition().getColumnCount() > 0)
			{
				sAnyColumn = pDataBook.getRowDefinition().getColumnDefinition(0).getName();
			}

			if (sAnyColumn != null)
			{
				and.and(createNoRowCondition(sAnyColumn));
			}
		}

		// No conditions clear the filter, a single condition is set unwrapped, and more are set as
		// the And. E.g. a NAME editor holding "ab" next to an empty full text editor gives one
		// condition, which is set directly.
		ICondition[] conditions = and.getConditions();

		if (conditions.length == 0)
		{
			pDataBook.setFilter(null);
		}
		else if (conditions.length == 1)
		{
			pDataBook.setFilter(conditions[0]);
		}
		else
		{
			pDataBook.setFilter(and);
		}
	}

	/**
	 * Creates a condition that no row fulfils.
	 *
	 * @param pColumnName any column
	 * @return the condition
	 */
	private static ICondition createNoRowCondition(String pColumnName)
	{
		// "column = null AND NOT column = null" can't hold for any row, whatever the column
		// contains.
		return new And(new Equals(pColumnName, null, false), new Not(new Equals(pColumnName, null, false)));
	}

	/**
	 * Gets whether a search value is entered.
	 *
	 * @return <code>true</code> if a search value is entered
	 */
	private boolean hasSearchValue()
	{
		Object value = getValue();

		// Null and whitespace-only strings count as no value, so "  " filters like an empty
		// editor; non-strings such as 0 count as a value.
		return value != null && !(value instanceof String && ((String)value).trim().length() == 0);
	}

	/**
	 * Creates the condition of this editor: the search condition and the additional condition.
	 *
	 * @return the condition or <code>null</code> if nothing is filtered
	 * @throws ModelException if the data book can't be accessed
	 */
	protected ICondition getFilterCondition() throws ModelException
	{
		ICondition cond = null;

		if (!hasSearchValue())
		{
			// With an empty value, searchMandatory wins over searchForNull, and searchForNull has
			// no effect in full text mode.
			if (searchMandatory)
			{
				String sColumn = filterColumnName;

				// A full text editor falls back to the row's first column, only to build the
				// no-row condition.
				if (sColumn == null && filterDataRow != null && filterDataRow.getRowDefinition().getColumnCount() > 0)
				{
					sColumn = filterDataRow.getRowDefinition().getColumnDefinition(0).getName();
				}

				if (sColumn != null)
				{
					cond = createNoRowCondition(sColumn);
				}
			}
			else if (searchForNull && filterColumnName != null)
			{
				cond = new Equals(filterColumnName, null, false);
			}
		}
		else
		{
			Object value = getValue();

			if (filterColumnName == null)
			{
				// Full text search needs a data book; on a plain row cond stays null. The value is
				// passed as text, and fullTextColumnNames is passed as it is, even when null.
				if (filterDataRow instanceof IDataBook)
				{
					cond = Filter.createFullTextFilter((IDataBook)filterDataRow, value.toString(), fullTextColumnNames);
				}
			}
			else
			{
				cond = createColumnCondition(value);

				if (includeOrNullCondition)
				{
					// E.g. column AGE, type GREATER, value 30 gives "AGE > 30 OR AGE = null".
					cond = new Or(cond, new Equals(filterColumnName, null, false));
				}
			}
		}

		if (additionalCondition != null)
		{
			// Added even when there is no search value, so the additional condition is always part
			// of the filter.
			cond = cond == null ? additionalCondition : new And(cond, additionalCondition);
		}

		return cond;
	}

	/**
	 * Creates the condition for the filtered column and the given value.
	 *
	 * @param pValue the search value
	 * @return the condition
	 */
	private ICondition createColumnCondition(Object pValue)
	{
		// A filter type number not listed here falls into the default case as well.
		switch (filterType)
		{
			case FILTER_TYPE_LIKE:
				return new LikeIgnoreCase(filterColumnName, pValue);
			case FILTER_TYPE_EQUALS:
				return new Equals(filterColumnName, pValue);
			case FILTER_TYPE_LESS:
				return new Less(filterColumnName, pValue);
			case FILTER_TYPE_LESS_EQUALS:
				return new LessEquals(filterColumnName, pValue);
			case FILTER_TYPE_GREATER:
				return new Greater(filterColumnName, pValue);
			case FILTER_TYPE_GREATER_EQUALS:
				return new GreaterEquals(filterColumnName, pValue);
			case FILTER_TYPE_CONTAINS:
				return new ContainsIgnoreCase(filterColumnName, pValue);
			case FILTER_TYPE_STARTS_WITH:
				return new StartsWithIgnoreCase(filterColumnName, pValue);
			default:
				// In the default case, strings match by contains ignoring case, so "ab" finds
				// "xAbx"; other values, such as numbers from a typed column, need equality.
				if (pValue instanceof String)
				{
					return new ContainsIgnoreCase(filterColumnName, pValue);
				}
				return new Equals(filterColumnName, pValue);
		}
	}

	/**
	 * Sets whether every typed character filters. Otherwise the filter is applied when the value is
	 * stored (enter or focus lost).
	 *
	 * @param pAutoSearch <code>true</code> to filter with every typed character
	 */
	public void setAutoSearch(boolean pAutoSearch)
	{
		autoSearch = pAutoSearch;

		// The flag is handed on as the editor's saving-immediate setting; the field itself is only
		// read by isAutoSearch.
		super.setSavingImmediate(pAutoSearch);
	}

	/**
	 * Gets whether every typed character filters.
	 *
	 * @return <code>true</code> if every typed character filters
	 */
	public boolean isAutoSearch()
	{
		return autoSearch;
	}

	/**
	 * Sets the columns of the full text search.
	 *
	 * @param pColumnNames the columns, <code>null</code> for the filterable columns of the table view
	 */
	public void setFullTextFilterColumnNames(String... pColumnNames)
	{
		// Read only when a full text condition is built; changing it has no effect until the next
		// value change or applyFilter call.
		fullTextColumnNames = pColumnNames;
	}

	/**
	 * Gets the columns of the full text search.
	 *
	 * @return the columns, <code>null</code> for the filterable columns of the table view
	 */
	public String[] getFullTextFilterColumnNames()
	{
		return fullTextColumnNames;
	}

	/**
	 * Sets an additional condition, which is always part of the filter.
	 *
	 * @param pCondition the condition
	 */
	public void setAdditionalCondition(ICondition pCondition)
	{
		additionalCondition = pCondition;
	}

	/**
	 * Gets the additional condition.
	 *
	 * @return the condition
	 */
	public ICondition getAdditionalCondition()
	{
		return additionalCondition;
	}

	/**
	 * Sets the filter type, one of the <code>FILTER_TYPE_*</code> constants.
	 *
	 * @param pFilterType the filter type
	 */
	public void setFilterType(int pFilterType)
	{
		// Like the other setters, this applies no filter; call applyFilter to use the new type.
		filterType = pFilterType;
	}

	/**
	 * Gets the filter type.
	 *
	 * @return one of the <code>FILTER_TYPE_*</code> constants
	 */
	public int getFilterType()
	{
		return filterType;
	}

	/**
	 * Sets whether a search value is mandatory: without a value no row is shown.
	 *
	 * @param pSearchMandatory <code>true</code> if a value is mandatory
	 */
	public void setSearchMandatory(boolean pSearchMandatory)
	{
		searchMandatory = pSearchMandatory;
	}

	/**
	 * Gets whether a search value is mandatory.
	 *
	 * @return <code>true</code> if a value is mandatory
	 */
	public boolean isSearchMandatory()
	{
		return searchMandatory;
	}

	/**
	 * Sets whether an empty value searches rows with <code>null</code> in the column.
	 *
	 * @param pSearchForNull <code>true</code> to search for <code>null</code>
	 */
	public void setSearchForNull(boolean pSearchForNull)
	{
		searchForNull = pSearchForNull;
	}

	/**
	 * Gets whether an empty value searches rows with <code>null</code> in the column.
	 *
	 * @return <code>true</code> to search for <code>null</code>
	 */
	public boolean isSearchForNull()
	{
		return searchForNull;
	}

	/**
	 * Sets whether rows with <code>null</code> in the column are found together with the matching
	 * rows.
	 *
	 * @param pIncludeOrNull <code>true</code> to include <code>null</code>
	 */
	public void setIncludeOrNullCondition(boolean pIncludeOrNull)
	{
		includeOrNullCondition = pIncludeOrNull;
	}

	/**
	 * Gets whether rows with <code>null</code> in the column are found together with the matching
	 * rows.
	 *
	 * @return <code>true</code> to include <code>null</code>
	 */
	public boolean isIncludeOrNullCondition()
	{
		return includeOrNullCondition;
	}

	/**
	 * Sets whether the data book shows rows only if at least one of its filter editors has a value.
	 *
	 * @param pDataBook the data book
	 * @param pMandatory <code>true</code> if a value is mandatory
	 */
	public static void setAnySearchMandatory(IDataBook pDataBook, boolean pMandatory)
	{
		// A weak map keyed by the book, so the setting doesn't keep a book reachable; applyFilter
		// reads it on every run.
		anySearchMandatory.put(pDataBook, Boolean.valueOf(pMandatory));
	}

	/**
	 * Gets whether the data book shows rows only if at least one of its filter editors has a value.
	 *
	 * @param pDataBook the data book
	 * @return <code>true</code> if a value is mandatory
	 */
	public static boolean isAnySearchMandatory(IDataBook pDataBook)
	{
		// A book that was never set, or was set to false, gives false.
		return Boolean.TRUE.equals(anySearchMandatory.get(pDataBook));
	}

	/**
	 * Sets whether the master data books of the data book are filtered too.
	 *
	 * @param pDataBook the data book
	 * @param pFilter <code>true</code> to filter the master data books
	 */
	public static void setFilterMasterDataBooks(IDataBook pDataBook, boolean pFilter)
	{
		filterMasterDataBooks.put(pDataBook, Boolean.valueOf(pFilter));
	}

	/**
	 * Gets whether the master data books of the data book are filtered too.
	 *
	 * @param pDataBook the data book
	 * @return <code>true</code> to filter the master data books
	 */
	public static boolean isFilterMasterDataBooks(IDataBook pDataBook)
	{
		return Boolean.TRUE.equals(filterMasterDataBooks.get(pDataBook));
	}
}
