/*
 * Adapts an in-memory data book to the storage contract. A subclass supplies the column layout,
 * fills the book on demand and carries out the writes, while this base turns fetches, refetches
 * and writes into book operations. open builds or adopts the book and derives the meta data from
 * its row definition, and every row array afterwards follows the meta data's column order. A fetch
 * from row 0 reloads the book through loadData, applies sort and filter only while reading, and
 * leaves the book unfiltered again. Writes find their row with selectRow, change it in the book,
 * pass an event to the subclass, then save, and restore the selected row on any failure.
 */
package com.obnodor.rad.persist;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;

/**
 * The <code>AbstractMemStorage</code> is the base of storages whose rows live in a {@link MemDataBook}: the
 * subclass defines the columns ({@link #getRowDefinition()}), loads the rows into the book for each fetch
 * ({@link #loadData(MemDataBook, ICondition)}), and carries out inserts, updates and deletes
 * ({@link #insert(DataBookEvent)}, {@link #update(DataBookEvent)}, {@link #delete(DataBookEvent)}). The
 * event's changed data book is the book, with the changed row selected; for updates and deletes the
 * original row is the row before the change. The meta data describes the columns of the row definition.
 */
public abstract class AbstractMemStorage extends AbstractCachedStorage
{
	/** the data book with the rows. */
	private MemDataBook dataBook;

	/** the name of the storage. */
	private String name;

	/** the meta data. */
	private MetaData metaData;

	/** whether the book was created by this storage (and is created again at the next open). */
	private boolean ownDataBook;

	/**
	 * Creates a new <code>AbstractMemStorage</code>; its book is created when it opens.
	 */
	protected AbstractMemStorage()
	{
	}

	/**
	 * Creates a new <code>AbstractMemStorage</code> for the rows of a book.
	 * 
	 * @param pDataBook the book
	 */
	protected AbstractMemStorage(MemDataBook pDataBook)
	{
		// The book is kept as given and ownDataBook stays false, so open reuses it instead of
		// building a new one.
		dataBook = pDataBook;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Gets the columns of the rows.
	 * 
	 * @return the row definition
	 * @throws ModelException if the definition can not be created
	 */
	public abstract RowDefinition getRowDefinition() throws ModelException;

	/**
	 * Loads the rows into the book, for a fetch with a condition. The subclass may use the condition to
	 * select what is loaded; the fetch filters the book with it afterwards.
	 * 
	 * @param pDataBook the book
	 * @param pFilter the condition of the fetch, or <code>null</code>
	 * @throws ModelException if loading fails
	 */
	public abstract void loadData(MemDataBook pDataBook, ICondition pFilter) throws ModelException;

	/**
	 * Carries out the insert of the selected (new) row of the event's book.
	 * 
	 * @param pEvent the event
	 * @throws ModelException if the insert fails
	 */
	public abstract void insert(DataBookEvent pEvent) throws ModelException;

	/**
	 * Carries out the update of the selected row of the event's book.
	 * 
	 * @param pEvent the event, with the original row
	 * @throws ModelException if the update fails
	 */
	public abstract void update(DataBookEvent pEvent) throws ModelException;

	/**
	 * Carries out the delete of the selected row of the event's book.
	 * 
	 * @param pEvent the event, with the original row
	 * @throws ModelException if the delete fails
	 */
	public abstract void delete(DataBookEvent pEvent) throws ModelException;

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Gets the data book with the rows.
	 * 
	 * @return the book
	 */
	public MemDataBook getDataBook()
	{
		// May be null before the first open when the constructor without a book was used.
		return dataBook;
	}

	/**
	 * Sets the data book with the rows.
	 * 
	 * @param pDataBook the book
	 */
	protected void setDataBook(MemDataBook pDataBook)
	{
		dataBook = pDataBook;
	}

	/**
	 * Gets the name of the storage.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the storage (also the name of its book).
	 * 
	 * @param pName the name
	 */
	public void setName(String pName)
	{
		// The name is only applied by open: an own book gets it when it is rebuilt at the next
		// open, a supplied book only when that book has no name yet.
		name = pName;
	}

	/**
	 * Opens the storage: a new book of the row definition is created (unless the storage was created for a
	 * book) and opened.
	 * 
	 * @throws DataSourceException if the row definition or the book fails
	 */
	@Override
	public void open() throws DataSourceException
	{
		// A second open does nothing, so the book, the meta data and the bean type stay as they
		// are.
		if (isOpen())
		{
			return;
		}

		try
		{
			// An own book is rebuilt on every open, so a changed getRowDefinition takes effect
			// after close and open; a supplied book is never replaced.
			if (dataBook == null || ownDataBook)
			{
				MemDataBook book = new MemDataBook(getRowDefinition());

				// Without a name the lowercased simple class name is used, e.g. a subclass named
				// OrderStorage gives a book named "orderstorage".
				book.setName(name != null ? name : getClass().getSimpleName().toLowerCase());

				dataBook = book;
				ownDataBook = true;
			}
			else if (name != null && dataBook.getName() == null)
			{
				dataBook.setName(name);
			}

			// A supplied book may already be open, so it is opened only when it is closed.
			if (!dataBook.isOpen())
			{
				dataBook.open();
			}

			// The meta data comes from the book's own row definition, which for a supplied book
			// need not be the one getRowDefinition returns.
			metaData = createMetaData(dataBook.getRowDefinition());
		}
		catch (ModelException me)
		{
			// A failing row definition and a failing book open both end here, wrapped so that
			// callers only see DataSourceException.
			throw new DataSourceException("Open of " + getClass().getSimpleName() + " failed!", me);
		}

		// The bean type is built from the meta data's column names, so it is dropped whenever new
		// meta data has been created.
		resetBeanType();

		// The parent is opened last, after the book and the meta data are ready; if either fails,
		// the parent is never opened.
		super.open();
	}

	/**
	 * Closes the storage and its book.
	 */
	@Override
	public void close()
	{
		if (dataBook != null)
		{
			// A supplied book is closed as well; ownDataBook is kept, so an own book is replaced
			// at the next open.
			dataBook.close();
		}

		super.close();
	}

	/**
	 * Creates the meta data of a row definition: one column per column definition, with its type, label,
	 * nullability, write access, default and allowed values, and the primary key.
	 * 
	 * @param pRowDefinition the row definition
	 * @return the meta data
	 */
	protected MetaData createMetaData(IRowDefinition pRowDefinition)
	{
		MetaData md = new MetaData();

		for (ColumnDefinition cd : pRowDefinition.getColumnDefinitions())
		{
			ColumnMetaData cmd = new ColumnMetaData(cd.getName(), cd.getDataType().getTypeIdentifier());

			// A column without an explicit label falls back to the default label of its
			// definition.
			cmd.setLabel(cd.getLabel() != null ? cd.getLabel() : cd.getDefaultLabel());
			cmd.setNullable(cd.isNullable());
			// Read-only definitions become non-writable columns, which executeUpdate then leaves
			// unchanged.
			cmd.setWritable(!cd.isReadOnly());
			cmd.setDefaultValue(cd.getDefaultValue());
			cmd.setAllowedValues(cd.getAllowedValues());

			md.addColumnMetaData(cmd);
		}

		// Columns were added in definition order, and this order becomes the array order of every
		// row this storage handles.
		md.setPrimaryKeyColumnNames(pRowDefinition.getPrimaryKeyColumnNames());

		return md;
	}

	/**
	 * Gets the meta data of the book's columns. Changes (for example removed features) stay while the
	 * storage is open.
	 * 
	 * @return the meta data
	 * @throws DataSourceException if the storage is not open
	 */
	@Override
	public MetaData getMetaData() throws DataSourceException
	{
		// Before open the field is null, or left over from an earlier open, so checkOpen rejects
		// the call instead.
		checkOpen();

		return metaData;
	}

	/**
	 * Gets the number of rows in the book (as it is filtered now).
	 * 
	 * @return the row count
	 * @throws DataSourceException if the rows can not be counted
	 */
	public int getRowCount() throws DataSourceException
	{
		try
		{
			// This class removes the book's filter again after each of its methods, so this counts
			// every row of the last load, not only the rows of the last fetch's condition.
			return dataBook.getRowCount();
		}
		catch (ModelException me)
		{
			throw new DataSourceException("Count rows failed!", me);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getEstimatedRowCount(ICondition pFilter) throws DataSourceException
	{
		checkOpen();

		// Fetching from row 0 with -1 returns every matching row plus the null end marker, so one
		// is subtracted: three matching rows give a list of four and a count of three. The call
		// also reloads the book through loadData.
		return executeFetch(createFilter(pFilter), null, 0, -1).size() - 1;
	}

	/**
	 * Reads the rows of the book as it is filtered and sorted now.
	 * 
	 * @return the rows, in the column order of the meta data
	 * @throws ModelException if the rows can not be read
	 */
	protected List<Object[]> readCurrentRows() throws ModelException
	{
		// Values are read by the meta data's column names, so the array order does not depend on
		// the book's own column order.
		String[] columns = metaData.getColumnNames();

		List<Object[]> rows = new ArrayList<Object[]>();

		// The count is taken with the sort and filter that the caller has already set, so i walks
		// only the visible rows, in sort order.
		for (int i = 0, count = dataBook.getRowCount(); i < count; i++)
		{
			rows.add(dataBook.getDataRow(i).getValues(columns));
		}

		return rows;
	}

	/**
	 * Gets a part of all rows, with the end marker.
	 * 
	 * @param pRows all rows
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the rows from the first row; a <code>null</code> element marks the last row
	 */
	protected static List<Object[]> subList(List<Object[]> pRows, int pFromRow, int pMinimumRowCount)
	{
		// The start is clamped to 0..size: a negative start begins at row 0, and a start past the
		// end gives only the end marker.
		int from = Math.min(Math.max(0, pFromRow), pRows.size());
		// The long addition keeps a large row count from overflowing int; with size 10, from 2 and
		// count 3 gives to 5, while from 8 and count 5 gives to 10.
		int to = pMinimumRowCount < 0 ? pRows.size() : (int)Math.min((long)from + pMinimumRowCount, pRows.size());

		// The part is copied into a new list, so the marker can be added without touching pRows.
		List<Object[]> result = new ArrayList<Object[]>(pRows.subList(from, to));

		// The marker is only added when the part reaches the last row: in the example above, to 5
		// of 10 gets none and to 10 of 10 gets one.
		if (to >= pRows.size())
		{
			result.add(null);
		}

		return result;
	}

	/**
	 * Fetches rows: the first fetch of a result (from row 0) loads the rows again with the condition, then
	 * the book's rows that match the condition are returned in the sort order.
	 * 
	 * @param pFilter the condition, or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the rows; a <code>null</code> element marks the last row
	 * @throws DataSourceException if loading fails
	 */
	@Override
	protected List<Object[]> executeFetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		try
		{
			// Only the first page reloads; later pages apply sort and filter again to the rows the
			// first page loaded.
			if (pFromRow <= 0)
			{
				// The subclass gets the condition so it can load selectively; the book filter
				// below narrows to the matching rows either way.
				loadData(dataBook, pFilter);
			}

			// The sort stays on the book after the fetch; only the filter is removed again.
			dataBook.setSort(pSort);
			dataBook.setFilter(pFilter);

			try
			{
				// The read runs inside the inner try, so the filter is removed even when reading
				// fails.
				return subList(readCurrentRows(), pFromRow, pMinimumRowCount);
			}
			finally
			{
				// the book itself stays unfiltered, for the changes and searches of the subclass
				dataBook.setFilter(null);
			}
		}
		catch (ModelException me)
		{
			// A ModelException from loading, sorting, filtering or reading surfaces as one
			// DataSourceException.
			throw new DataSourceException("Load data of " + getClass().getSimpleName() + " failed!", me);
		}
	}

	/**
	 * Selects the row of the book with the primary key values (or all values without primary key) of a row.
	 * The book's filter is removed first.
	 * 
	 * @param pDataRow the row
	 * @return the index of the row, or <code>-1</code>
	 * @throws ModelException if the book can not be searched
	 */
	protected int selectRow(Object[] pDataRow) throws ModelException
	{
		// The search has to see every loaded row, not just those of a filter that is still set.
		dataBook.setFilter(null);

		String[] columns = metaData.getColumnNames();
		String[] keys = metaData.getPrimaryKeyColumnNames();

		// Without primary key columns the row is matched on all its values, so among identical
		// rows the first one found is chosen.
		if (keys == null || keys.length == 0)
		{
			keys = columns;
		}

		ICondition[] conditions = new ICondition[keys.length];

		for (int i = 0; i < keys.length; i++)
		{
			// The value is taken by meta data index because pDataRow is in meta data column order;
			// a key past the end of a short row is matched against null.
			int index = metaData.getColumnMetaDataIndex(keys[i]);

			conditions[i] = new Equals(keys[i], index >= 0 && index < pDataRow.length ? pDataRow[index] : null);
		}

		// searchNext from index 0 gives the first matching row index, or a negative value when
		// none matches.
		int row = dataBook.searchNext(new And(conditions), 0);

		if (row < 0)
		{
			// the book holds the rows of the last fetch, while the client may change a row of an earlier one
			loadData(dataBook, new And(conditions));
			// Any filter that loadData left on the book is removed before the second search.
			dataBook.setFilter(null);

			row = dataBook.searchNext(new And(conditions), 0);
		}

		if (row >= 0)
		{
			// The found row is selected because getSelectedValues, the write methods and the
			// events all act on the selected row.
			dataBook.setSelectedRow(row);
		}

		return row;
	}

	/**
	 * Gets the values of the selected row.
	 * 
	 * @return the values, in the column order of the meta data
	 * @throws ModelException if the values can not be read
	 */
	protected Object[] getSelectedValues() throws ModelException
	{
		// The values come in meta data column order, matching the arrays that callers pass in.
		return dataBook.getValues(metaData.getColumnNames());
	}

	/**
	 * Gets the names and new values of the columns of a row.
	 * 
	 * @param pDataRow the row
	 * @param pWritableOnly <code>true</code> for the writable columns only, <code>false</code> for all
	 * @return the column names and values
	 */
	protected Object[][] getValues(Object[] pDataRow, boolean pWritableOnly)
	{
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();

		ColumnMetaData[] columns = metaData.getColumnMetaData();

		// Both bounds are checked, so a short array leaves the remaining columns out and the extra
		// values of a long one are ignored.
		for (int i = 0; i < columns.length && i < pDataRow.length; i++)
		{
			if (!pWritableOnly || columns[i].isWritable())
			{
				names.add(columns[i].getName());
				values.add(pDataRow[i]);
			}
		}

		// Index 0 holds the names as String[] and index 1 the values in the same order; callers
		// cast index 0 back to String[].
		return new Object[][] {names.toArray(new String[names.size()]), values.toArray()};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeRefetchRow(Object[] pDataRow) throws DataSourceException
	{
		try
		{
			// null tells the caller that the row was not found, even after the reload inside
			// selectRow.
			return selectRow(pDataRow) >= 0 ? getSelectedValues() : null;
		}
		catch (ModelException me)
		{
			throw new DataSourceException("Refetch failed!", me);
		}
	}

	/**
	 * Inserts a row: the row is added to the book and {@link #insert(DataBookEvent)} carries it out.
	 * 
	 * @param pDataRow the row
	 * @return the row as the book holds it afterwards
	 * @throws DataSourceException if the insert fails
	 */
	@Override
	protected Object[] executeInsert(Object[] pDataRow) throws DataSourceException
	{
		MemDataBook book = dataBook;

		try
		{
			// The filter is removed so the new row is added among the unfiltered rows.
			book.setFilter(null);
			book.insert(false);

			// read-only columns are for the user interface; a new row gets all its values
			Object[][] values = getValues(pDataRow, false);

			// The values are set before the event, so the subclass sees the new row already filled
			// in.
			book.setValues((String[])values[0], values[1]);

			// Nothing is saved in the book before this call returns; if the subclass throws,
			// restore runs instead of the save.
			insert(new DataBookEvent(book, DataBookEvent.ChangedType.BEFORE_INSERTED));

			// The save comes only after the subclass has succeeded, which keeps the book in step
			// with what the subclass carried out.
			book.saveSelectedRow();

			// The values are read back from the book, so changes the subclass made to the selected
			// row during insert are part of the result.
			return getSelectedValues();
		}
		catch (ModelException me)
		{
			// restore only logs its own failure, so the exception thrown here is the one that
			// caused it.
			restore();

			throw new DataSourceException("Insert failed!", me);
		}
		catch (RuntimeException re)
		{
			// Runtime failures of the subclass are restored and wrapped as well, so callers only
			// get DataSourceException.
			restore();

			throw new DataSourceException("Insert failed!", re);
		}
	}

	/**
	 * Updates a row: the row is changed in the book and {@link #update(DataBookEvent)} carries it out.
	 * 
	 * @param pOldDataRow the row as it was fetched
	 * @param pNewDataRow the new values
	 * @return the row as the book holds it afterwards
	 * @throws DataSourceException if the update fails
	 */
	@Override
	protected Object[] executeUpdate(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException
	{
		MemDataBook book = dataBook;

		try
		{
			// The row is found by its old values, not the new ones, so a changed primary key in
			// pNewDataRow still finds the fetched row.
			if (selectRow(pOldDataRow) < 0)
			{
				throw new DataSourceException("Update failed, the row was not found!");
			}

			// Created before the new values are set, to serve as the event's original row.
			IDataRow original = book.createDataRow(null);

			// Only writable columns are taken, so read-only columns keep the values the book
			// holds.
			Object[][] values = getValues(pNewDataRow, true);

			book.setValues((String[])values[0], values[1]);

			update(new DataBookEvent(book, DataBookEvent.ChangedType.BEFORE_UPDATED, original));

			book.saveSelectedRow();

			// As with insert, the result is the book's selected row after saving, including
			// changes the subclass made.
			return getSelectedValues();
		}
		catch (ModelException me)
		{
			restore();

			throw new DataSourceException("Update failed!", me);
		}
		catch (RuntimeException re)
		{
			restore();

			throw new DataSourceException("Update failed!", re);
		}
	}

	/**
	 * Deletes a row: {@link #delete(DataBookEvent)} carries it out, then the row is removed from the book.
	 * 
	 * @param pDeleteDataRow the row
	 * @throws DataSourceException if the delete fails
	 */
	@Override
	protected void executeDelete(Object[] pDeleteDataRow) throws DataSourceException
	{
		MemDataBook book = dataBook;

		try
		{
			if (selectRow(pDeleteDataRow) < 0)
			{
				throw new DataSourceException("Delete failed, the row was not found!");
			}

			// The original row is taken from the selected row while it is still in the book.
			IDataRow original = book.createDataRow(null);

			// The subclass acts first while the row still exists in the book; if it fails, restore
			// runs and the row stays.
			delete(new DataBookEvent(book, DataBookEvent.ChangedType.BEFORE_DELETED, original));

			book.delete();
			// Unlike insert and update, which save only the selected row, all rows are saved after
			// the delete.
			book.saveAllRows();
		}
		catch (ModelException me)
		{
			restore();

			throw new DataSourceException("Delete failed!", me);
		}
		catch (RuntimeException re)
		{
			restore();

			throw new DataSourceException("Delete failed!", re);
		}
	}
	/**
	 * Checks the selected row of the book against the meta data: mandatory columns must have a value, and
	 * columns with allowed values must have one of them.
	 * 
	 * @throws ModelException if a value is missing or not allowed
	 */
	protected void validateWithMetaData() throws ModelException
	{
		// The values checked are those the selected row holds at this moment, so during insert and
		// update events they are the new values.
		for (ColumnMetaData column : metaData.getColumnMetaData())
		{
			Object value = dataBook.getValue(column.getName());

			if (value == null)
			{
				// A missing value passes for nullable or auto-increment columns; any other column
				// needs one.
				if (!column.isNullable() && !column.isAutoIncrement())
				{
					throw new ModelException("The column '" + column.getLabel() + "' needs a value!");
				}
			}
			else if (column.getAllowedValues() != null && !java.util.Arrays.asList(column.getAllowedValues()).contains(value))
			{
				// The allowed values are compared with equals through List.contains, so an Integer
				// 1 does not match a Long 1 in the list.
				throw new ModelException("The value '" + value + "' is not allowed for the column '" + column.getLabel() + "'!");
			}
		}
	}

	/**
	 * Restores the changes of the selected row after a failed write.
	 */
	protected void restore()
	{
		try
		{
			// Changes of the selected row since its last save are undone.
			dataBook.restoreSelectedRow();
		}
		catch (ModelException me)
		{
			// The failure is logged, not thrown, so it cannot replace the exception that led to
			// the restore.
			error(me);
		}
	}
}
