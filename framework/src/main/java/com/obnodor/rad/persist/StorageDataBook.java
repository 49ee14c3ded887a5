/*
 * Connects a MemDataBook to an IStorage. Open takes the column layout from the storage's meta
 * data, and the overridden hooks send fetching, filtering, sorting and every write to the storage
 * instead of to memory. Each storage call turns a DataSourceException into a ModelException that
 * keeps the original as its cause, so users of the book only handle model errors. The storage must
 * be given in the constructor, before open is called.
 */
package com.obnodor.rad.persist;

import java.util.List;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.IStorage;

/**
 * The <code>StorageDataBook</code> is a data book on the server whose rows come from a storage and go back
 * to it: the columns are those of the storage's meta data, filter and sort are handled by the storage, and
 * saved rows are inserted, updated and deleted in the storage.
 */
public class StorageDataBook extends MemDataBook
{
	/** the storage. */
	private IStorage storage;

	/**
	 * Creates a book for a storage.
	 * 
	 * @param pStorage the storage
	 */
	public StorageDataBook(IStorage pStorage)
	{
		storage = pStorage;
	}

	/**
	 * Gets the storage.
	 * 
	 * @return the storage
	 */
	public IStorage getStorage()
	{
		return storage;
	}

	/**
	 * Opens the book with the columns of the storage.
	 * 
	 * @throws ModelException if the meta data can not be read
	 */
	@Override
	public void open() throws ModelException
	{
		if (isOpen())
		{
			return;
		}

		// Columns set before opening are kept; only an empty row definition is replaced by the
		// storage's meta data, so a book can be configured in advance.
		if (getRowDefinition().getColumnCount() == 0)
		{
			try
			{
				setRowDefinition(storage.getMetaData().createRowDefinition());
			}
			catch (DataSourceException dse)
			{
				throw new ModelException("Meta data of the storage can't be read!", dse);
			}
		}

		// The superclass open runs only after the row definition exists, since opening needs the
		// columns.
		super.open();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean hasStorage()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isFilterInMemory()
	{
		// Returning false here and for sorting hands the condition and the order to fetchRows
		// instead of applying them to rows already in memory.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSortInMemory()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<Object[]> fetchRows(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws ModelException
	{
		try
		{
			// The storage receives filter, sort, start row and minimum count unchanged, and the
			// list it returns is the result of this fetch.
			return storage.fetch(pFilter, pSort, pFromRow, pMinimumRowCount);
		}
		catch (DataSourceException dse)
		{
			throw new ModelException("Fetch failed!", dse);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeInsert(Object[] pNewValues) throws ModelException
	{
		try
		{
			return storage.insert(pNewValues);
		}
		catch (DataSourceException dse)
		{
			throw new ModelException("Insert failed!", dse);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeUpdate(Object[] pOldValues, Object[] pNewValues) throws ModelException
	{
		try
		{
			return storage.update(pOldValues, pNewValues);
		}
		catch (DataSourceException dse)
		{
			throw new ModelException("Update failed!", dse);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void executeDelete(Object[] pOldValues) throws ModelException
	{
		try
		{
			storage.delete(pOldValues);
		}
		catch (DataSourceException dse)
		{
			throw new ModelException("Delete failed!", dse);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeLockAndRefetch(Object[] pValues) throws ModelException
	{
		try
		{
			return storage.refetchRow(pValues);
		}
		catch (DataSourceException dse)
		{
			throw new ModelException("Refetch failed!", dse);
		}
	}
}
