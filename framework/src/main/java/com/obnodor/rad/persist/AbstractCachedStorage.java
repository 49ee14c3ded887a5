/*
 * Runs the row access of a storage on the abstract execute methods of a subclass, with the open
 * flag checked before each read or write. A fetch is always restricted by the restrict condition
 * and, when no sort is given, ordered by the default sort. Inserts, updates and deletes first go
 * to before listeners as beans; when listeners are registered, the bean they may have changed is
 * turned back into the array that gets written. writeCSV fetches every row through the same fetch
 * path and writes it as CSV, and createCSV wraps that in a remote file. A static map keeps meta
 * data per application name of the current session, handing out copies on both get and put, so
 * callers and the cache never share an object.
 */
package com.obnodor.rad.persist;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.rad.persist.event.StorageEvent;
import com.obnodor.rad.persist.event.StorageHandler;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.ClosedDataSourceException;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.IBean;

/**
 * The <code>AbstractCachedStorage</code> is the base of storages that read and write rows themselves: it
 * implements the row access of the storage by the <code>execute*</code> methods of the subclass, adds the
 * restrict condition and the default sort, tells the listeners before each write, exports rows as CSV and
 * keeps a cache of meta data per application.
 */
public abstract class AbstractCachedStorage extends AbstractStorage
{
	/** the cached meta data: application name to cache key to meta data. */
	private static final Map<String, Map<String, MetaData>> META_DATA_CACHE = new ConcurrentHashMap<String, Map<String, MetaData>>();

	/** the cache group without application. */
	private static final String NO_APPLICATION = "";

	/** the condition every fetch is restricted to. */
	private ICondition restrictCondition;

	/** the sort order of fetches without sort. */
	private SortDefinition defaultSort;

	/** whether the storage is open. */
	private boolean open;

	/** the listeners before inserts. */
	private StorageHandler eventBeforeInsert;

	/** the listeners before updates. */
	private StorageHandler eventBeforeUpdate;

	/** the listeners before deletes. */
	private StorageHandler eventBeforeDelete;

	/**
	 * Creates a new <code>AbstractCachedStorage</code>.
	 */
	protected AbstractCachedStorage()
	{
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Fetches rows (with the restrict condition already added).
	 * 
	 * @param pFilter the filter, or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the rows; a <code>null</code> element at the end marks the last row
	 * @throws DataSourceException if the fetch fails
	 */
	protected abstract List<Object[]> executeFetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException;

	/**
	 * Reads a row again.
	 * 
	 * @param pDataRow the row with at least the primary key values
	 * @return the row, or <code>null</code>
	 * @throws DataSourceException if the fetch fails
	 */
	protected abstract Object[] executeRefetchRow(Object[] pDataRow) throws DataSourceException;

	/**
	 * Inserts a row.
	 * 
	 * @param pDataRow the row
	 * @return the inserted row
	 * @throws DataSourceException if the insert fails
	 */
	protected abstract Object[] executeInsert(Object[] pDataRow) throws DataSourceException;

	/**
	 * Updates a row.
	 * 
	 * @param pOldDataRow the row as it was fetched
	 * @param pNewDataRow the new values
	 * @return the updated row
	 * @throws DataSourceException if the update fails
	 */
	protected abstract Object[] executeUpdate(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException;

	/**
	 * Deletes a row.
	 * 
	 * @param pDeleteDataRow the row
	 * @throws DataSourceException if the delete fails
	 */
	protected abstract void executeDelete(Object[] pDeleteDataRow) throws DataSourceException;

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * Opens the storage.
	 * 
	 * @throws DataSourceException if the storage can not be opened
	 */
	@Override
	public void open() throws DataSourceException
	{
		// Only the flag is set; subclasses that need to prepare resources can override open and
		// call this.
		open = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen()
	{
		return open;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close()
	{
		open = false;
	}

	/**
	 * Fails if the storage is closed.
	 * 
	 * @throws ClosedDataSourceException if the storage is closed
	 */
	protected void checkOpen() throws ClosedDataSourceException
	{
		if (!isOpen())
		{
			// The message names the concrete subclass, e.g. "The storage OrderStorage is closed!".
			throw new ClosedDataSourceException("The storage " + getClass().getSimpleName() + " is closed!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Object[]> fetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		checkOpen();

		// The restrict condition is added before the subclass sees the filter, so executeFetch can
		// never return rows outside it; a null sort falls back to the default sort, which may
		// itself be null.
		return executeFetch(createFilter(pFilter), pSort != null ? pSort : defaultSort, pFromRow, pMinimumRowCount);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] refetchRow(Object[] pDataRow) throws DataSourceException
	{
		checkOpen();

		// No listeners and no restrict condition apply to a refetch; the row goes to the subclass
		// as given.
		return executeRefetchRow(pDataRow);
	}

	/**
	 * Inserts a row after the listeners of {@link #eventBeforeInsert()} saw (and maybe changed) it.
	 * 
	 * @param pDataRow the row
	 * @return the inserted row
	 * @throws DataSourceException if a listener or the insert fails
	 */
	public Object[] insert(Object[] pDataRow) throws DataSourceException
	{
		checkOpen();

		Object[] row = pDataRow;

		// The bean round trip happens only when listeners are registered; otherwise the caller's
		// array goes to executeInsert unchanged.
		if (eventBeforeInsert != null && eventBeforeInsert.getListenerCount() > 0)
		{
			// Listeners see the new values as a bean and may change them in place; the event
			// carries no old bean for an insert.
			IBean newBean = createBean(pDataRow);

			dispatch(eventBeforeInsert, new StorageEvent(this, StorageEvent.ChangedType.BEFORE_INSERT, null, newBean));

			// The array is rebuilt from the bean after dispatch, so any value a listener changed
			// is what gets inserted.
			row = createArray(newBean);
		}

		return executeInsert(row);
	}

	/**
	 * Updates a row after the listeners of {@link #eventBeforeUpdate()} saw (and maybe changed) it.
	 * 
	 * @param pOldDataRow the row as it was fetched
	 * @param pNewDataRow the new values
	 * @return the updated row
	 * @throws DataSourceException if a listener or the update fails
	 */
	public Object[] update(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException
	{
		checkOpen();

		Object[] row = pNewDataRow;

		if (eventBeforeUpdate != null && eventBeforeUpdate.getListenerCount() > 0)
		{
			IBean newBean = createBean(pNewDataRow);

			// Listeners get the old row as a bean too, but only the new bean is converted back;
			// executeUpdate always receives the caller's original old row.
			dispatch(eventBeforeUpdate, new StorageEvent(this, StorageEvent.ChangedType.BEFORE_UPDATE, createBean(pOldDataRow), newBean));

			row = createArray(newBean);
		}

		return executeUpdate(pOldDataRow, row);
	}

	/**
	 * Deletes a row after the listeners of {@link #eventBeforeDelete()} saw it.
	 * 
	 * @param pDeleteDataRow the row
	 * @throws DataSourceException if a listener or the delete fails
	 */
	public void delete(Object[] pDeleteDataRow) throws DataSourceException
	{
		checkOpen();

		if (eventBeforeDelete != null && eventBeforeDelete.getListenerCount() > 0)
		{
			// A delete listener can stop the delete by throwing, since executeDelete is reached
			// only after dispatch returns normally.
			dispatch(eventBeforeDelete, new StorageEvent(this, StorageEvent.ChangedType.BEFORE_DELETE, createBean(pDeleteDataRow), null));
		}

		executeDelete(pDeleteDataRow);
	}

	/**
	 * Tells the listeners of an event.
	 * 
	 * @param pHandler the listeners
	 * @param pEvent the event
	 * @throws DataSourceException if a listener fails
	 */
	private void dispatch(StorageHandler pHandler, StorageEvent pEvent) throws DataSourceException
	{
		try
		{
			pHandler.dispatchEvent(pEvent);
		}
		catch (DataSourceException dse)
		{
			// DataSourceException passes through unchanged; any other throwable is wrapped with
			// the change type, e.g. "BEFORE_INSERT listener failed!".
			throw dse;
		}
		catch (Throwable th)
		{
			throw new DataSourceException(pEvent.getChangedType() + " listener failed!", th);
		}
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Gets the listeners that are told before a row is inserted.
	 * 
	 * @return the listeners
	 */
	public StorageHandler eventBeforeInsert()
	{
		// The handler is created on first use; until then the write methods skip the listener
		// step.
		if (eventBeforeInsert == null)
		{
			eventBeforeInsert = new StorageHandler();
		}

		return eventBeforeInsert;
	}

	/**
	 * Gets the listeners that are told before a row is updated.
	 * 
	 * @return the listeners
	 */
	public StorageHandler eventBeforeUpdate()
	{
		if (eventBeforeUpdate == null)
		{
			eventBeforeUpdate = new StorageHandler();
		}

		return eventBeforeUpdate;
	}

	/**
	 * Gets the listeners that are told before a row is deleted.
	 * 
	 * @return the listeners
	 */
	public StorageHandler eventBeforeDelete()
	{
		if (eventBeforeDelete == null)
		{
			eventBeforeDelete = new StorageHandler();
		}

		return eventBeforeDelete;
	}

	/**
	 * Sets the condition every fetch is restricted to.
	 * 
	 * @param pCondition the condition, or <code>null</code>
	 */
	public void setRestrictCondition(ICondition pCondition)
	{
		restrictCondition = pCondition;
	}

	/**
	 * Gets the condition every fetch is restricted to.
	 * 
	 * @return the condition, or <code>null</code>
	 */
	public ICondition getRestrictCondition()
	{
		return restrictCondition;
	}

	/**
	 * Sets the sort order of fetches without sort.
	 * 
	 * @param pSort the sort order, or <code>null</code>
	 */
	public void setDefaultSort(SortDefinition pSort)
	{
		defaultSort = pSort;
	}

	/**
	 * Gets the sort order of fetches without sort.
	 * 
	 * @return the sort order, or <code>null</code>
	 */
	public SortDefinition getDefaultSort()
	{
		return defaultSort;
	}

	/**
	 * Creates the filter of a fetch: the restrict condition and the given filter.
	 * 
	 * @param pFilter the filter, or <code>null</code>
	 * @return the combined filter, or <code>null</code>
	 */
	protected ICondition createFilter(ICondition pFilter)
	{
		// Without a restrict condition the filter is returned as is, which may be null.
		if (restrictCondition == null)
		{
			return pFilter;
		}
		else if (pFilter == null)
		{
			// Without a filter the restrict condition alone is used.
			return restrictCondition;
		}

		// With both set, rows must match both; for a restrict status = 'A' and a filter id > 5 the
		// fetch uses (status = 'A') and (id > 5).
		return new And(restrictCondition, pFilter);
	}

	/**
	 * Writes the rows as CSV: a heading line and one line per row, values separated by <code>;</code> and
	 * quoted where needed, in UTF-8.
	 * 
	 * @param pOutputStream the stream
	 * @param pColumns the columns to export, or <code>null</code> for all
	 * @param pColumnHeadings the headings, or <code>null</code> for the column labels
	 * @param pFilter the filter, or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFileName the name of the export file
	 * @throws Exception if the export fails
	 */
	public void writeCSV(OutputStream pOutputStream, String[] pColumns, String[] pColumnHeadings, ICondition pFilter, SortDefinition pSort, String pFileName) throws Exception
	{
		MetaData md = getMetaData();

		// Null exports all columns in meta data order.
		String[] columns = pColumns != null ? pColumns : md.getColumnNames();

		// Column positions are looked up once and reused for every row.
		int[] indexes = new int[columns.length];

		for (int i = 0; i < columns.length; i++)
		{
			// A column that is not in the meta data keeps the returned index; the bounds test
			// below writes an empty field for any index outside the row.
			indexes[i] = md.getColumnMetaDataIndex(columns[i]);
		}

		// The writer is flushed but not closed, so the caller keeps ownership of the stream.
		Writer writer = new OutputStreamWriter(pOutputStream, StandardCharsets.UTF_8);

		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
			{
				writer.write(';');
			}

			String heading;

			// Headings may be shorter than the columns; the remaining columns fall back to their
			// labels, or to a label derived from the name.
			if (pColumnHeadings != null && i < pColumnHeadings.length)
			{
				heading = pColumnHeadings[i];
			}
			else
			{
				ColumnMetaData cmd = md.getColumnMetaData(columns[i]);

				heading = cmd != null && cmd.getLabel() != null ? cmd.getLabel() : ColumnMetaData.getDefaultLabel(columns[i]);
			}

			writer.write(quoteCSV(heading));
		}

		// Lines end with CR LF, the heading line included.
		writer.write("\r\n");

		// The fetch starts at row 0 with -1, so all rows are read; restrict condition and default
		// sort apply as in every fetch.
		for (Object[] row : fetch(pFilter, pSort, 0, -1))
		{
			// A null element marks the end of the rows and is not written.
			if (row != null)
			{
				for (int i = 0; i < indexes.length; i++)
				{
					if (i > 0)
					{
						writer.write(';');
					}

					// A null value, or an index outside the row, leaves the field empty while
					// still keeping its separator.
					if (indexes[i] >= 0 && indexes[i] < row.length && row[indexes[i]] != null)
					{
						writer.write(quoteCSV(row[indexes[i]].toString()));
					}
				}

				writer.write("\r\n");
			}
		}

		writer.flush();
	}

	/**
	 * Quotes a CSV value if it holds the separator, a quote or a line break.
	 * 
	 * @param pValue the value
	 * @return the CSV value
	 */
	private static String quoteCSV(String pValue)
	{
		// Null becomes an empty field.
		if (pValue == null)
		{
			return "";
		}

		// A value containing a separator, a quote or a line break is enclosed in quotes.
		if (pValue.indexOf(';') >= 0 || pValue.indexOf('"') >= 0 || pValue.indexOf('\n') >= 0 || pValue.indexOf('\r') >= 0)
		{
			// Quotes are doubled inside the enclosing quotes, e.g. a;b"c becomes "a;b""c".
			return "\"" + pValue.replace("\"", "\"\"") + "\"";
		}

		return pValue;
	}

	/**
	 * Creates an export file of the rows (see
	 * {@link #writeCSV(OutputStream, String[], String[], ICondition, SortDefinition, String)}).
	 * 
	 * @param pFileName the file name
	 * @param pColumns the columns to export, or <code>null</code> for all
	 * @param pColumnHeadings the headings, or <code>null</code> for the column labels
	 * @param pFilter the filter, or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @return the file
	 * @throws Exception if the export fails
	 */
	public IFileHandle createCSV(String pFileName, String[] pColumns, String[] pColumnHeadings, ICondition pFilter, SortDefinition pSort) throws Exception
	{
		RemoteFileHandle fileHandle = new RemoteFileHandle(pFileName);

		// The stream is owned here and closed in finally, so it is closed even when writeCSV
		// throws.
		OutputStream os = fileHandle.getOutputStream();

		try
		{
			writeCSV(os, pColumns, pColumnHeadings, pFilter, pSort, pFileName);
		}
		finally
		{
			os.close();
		}

		return fileHandle;
	}

	//****************************************************************
	// Meta data cache
	//****************************************************************

	/**
	 * Gets the cache group of the current application.
	 * 
	 * @return the application name, or an empty text without session
	 */
	private static String getCacheGroup()
	{
		try
		{
			// Any runtime exception while reading the session counts as no session.
			ISession session = SessionContext.getCurrentSession();

			if (session != null && session.getApplicationName() != null)
			{
				return session.getApplicationName();
			}
		}
		catch (RuntimeException re)
		{
			// no session
		}

		// All code without a session, or with a session lacking an application name, shares this
		// one group.
		return NO_APPLICATION;
	}

	/**
	 * Gets cached meta data of the current application. The caller gets its own copy, which it may change.
	 * 
	 * @param pKey the cache key (starts with the class name of the storage)
	 * @return a copy of the meta data, or <code>null</code> if not cached
	 */
	protected static MetaData getCachedMetaData(String pKey)
	{
		// Reads only the group of the current application; another application's entry under the
		// same key is never returned.
		Map<String, MetaData> group = META_DATA_CACHE.get(getCacheGroup());

		MetaData md = group == null ? null : group.get(pKey);

		// A copy is returned, so the caller may change the result without touching the cache.
		return md == null ? null : copy(md);
	}

	/**
	 * Caches meta data for the current application. A copy is cached, so later changes of the caller's
	 * meta data do not reach the cache.
	 * 
	 * @param pKey the cache key (starts with the class name of the storage)
	 * @param pMetaData the meta data
	 */
	protected static void putCachedMetaData(String pKey, MetaData pMetaData)
	{
		// The group is created on first use; an existing entry under the same key is replaced by a
		// copy of the new meta data.
		META_DATA_CACHE.computeIfAbsent(getCacheGroup(), k -> new ConcurrentHashMap<String, MetaData>()).put(pKey, copy(pMetaData));
	}

	/**
	 * Copies meta data with its column descriptions.
	 * 
	 * @param pMetaData the meta data
	 * @return the copy
	 */
	private static MetaData copy(MetaData pMetaData)
	{
		// Builds a new MetaData and new column objects, so the copy shares none of these objects
		// with the source.
		MetaData md = new MetaData();

		for (ColumnMetaData column : pMetaData.getColumnMetaData())
		{
			// Only the properties set below are carried over; any other column property keeps its
			// default in the copy.
			ColumnMetaData cmd = new ColumnMetaData(column.getName(), column.getTypeIdentifier());

			cmd.setLabel(column.getLabel());
			cmd.setPrecision(column.getPrecision());
			cmd.setScale(column.getScale());
			cmd.setNullable(column.isNullable());
			cmd.setWritable(column.isWritable());
			cmd.setAutoIncrement(column.isAutoIncrement());
			cmd.setSigned(column.isSigned());
			cmd.setDefaultValue(column.getDefaultValue());
			// Allowed values and the link reference are passed as they are, not copied.
			cmd.setAllowedValues(column.getAllowedValues());
			cmd.setLinkReference(column.getLinkReference());

			md.addColumnMetaData(cmd);
		}

		md.setPrimaryKeyColumnNames(pMetaData.getPrimaryKeyColumnNames());
		md.setRepresentationColumnNames(pMetaData.getRepresentationColumnNames());

		for (MetaData.Feature feature : MetaData.Feature.values())
		{
			// Every feature the source does not support is removed from the copy.
			if (!pMetaData.isSupported(feature))
			{
				md.removeFeature(feature);
			}
		}

		return md;
	}

	/**
	 * Clears the cached meta data of all applications.
	 */
	public static void clearMetaData()
	{
		META_DATA_CACHE.clear();
	}

	/**
	 * Clears the cached meta data of an application.
	 * 
	 * @param pApplicationName the application name
	 */
	public static void clearMetaData(String pApplicationName)
	{
		if (pApplicationName != null)
		{
			// Null is ignored, so this method never empties the whole cache.
			META_DATA_CACHE.remove(pApplicationName);
		}
	}

	/**
	 * Removes the cached meta data of a class (of all its storages) in all applications.
	 * 
	 * @param pClassName the full class name
	 */
	public static void removeMetaData(String pClassName)
	{
		if (pClassName == null)
		{
			return;
		}

		for (Map<String, MetaData> group : META_DATA_CACHE.values())
		{
			// A key matches when it equals the class name or starts with the class name followed
			// by "#"; for "a.Foo", "a.Foo" and "a.Foo#x" are removed while "a.FooBar" is kept.
			group.keySet().removeIf(key -> key.equals(pClassName) || key.startsWith(pClassName + "#"));
		}
	}
}
