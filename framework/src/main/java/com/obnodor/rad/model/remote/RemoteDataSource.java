/*
 * Keeps a list of data books and runs save, restore, reload and close over all of them in the
 * order they were added, and forwards server calls to an AbstractConnection. The connection must
 * be set before open() or call() succeed, and setConnection may swap it at any time. The meta data
 * of storages is fetched through call() and kept in one of three places chosen by the cache role:
 * a map owned by this instance, a static map shared by every instance and grouped by the
 * connection's application name, or nowhere. Book list access is synchronized on the list itself;
 * the event handler and cache role fields are not.
 */
package com.obnodor.rad.model.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataSourceEvent;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.EventHandler;

/**
 * The <code>RemoteDataSource</code> connects {@link RemoteDataBook}s with the storages of a server: the
 * books call their storage through the data source's connection. The data source saves, restores and
 * reloads all its books together and caches the meta data of the storages.
 */
public class RemoteDataSource implements IDataSource
{
	/**
	 * Where the meta data of storages is cached.
	 */
	public enum MetaDataCacheRole
	{
		/** each data source caches for itself. */
		DataSource,
		/** all data sources of a connection's application share the cache. */
		Global,
		/** meta data is not cached. */
		Off
	}

	/** the global meta data cache: connection key to storage name to meta data. */
	private static final Map<String, Map<String, MetaData>> GLOBAL_META_DATA = new ConcurrentHashMap<String, Map<String, MetaData>>();

	/** the connection. */
	private AbstractConnection connection;

	/** the books. */
	private List<IDataBook> dataBooks = new ArrayList<IDataBook>();

	/** whether the data source is open. */
	private boolean open;

	/** the write back isolation level. */
	private IDataBook.WriteBackIsolationLevel writebackIsolationLevel = IDataBook.WriteBackIsolationLevel.DATA_ROW;

	/** the meta data cache role. */
	private MetaDataCacheRole metaDataCacheRole = MetaDataCacheRole.DataSource;

	/** the meta data cache of this data source. */
	private Map<String, MetaData> metaDataCache = new ConcurrentHashMap<String, MetaData>();

	/** the listeners for added books. */
	private EventHandler<IDataSourceListener> eventDataBookAdded;

	/**
	 * Creates a <code>RemoteDataSource</code> without connection.
	 */
	public RemoteDataSource()
	{
	}

	/**
	 * Creates a <code>RemoteDataSource</code> for a connection.
	 * 
	 * @param pConnection the connection
	 */
	public RemoteDataSource(AbstractConnection pConnection)
	{
		connection = pConnection;
	}

	/**
	 * Gets the connection.
	 * 
	 * @return the connection
	 */
	public AbstractConnection getConnection()
	{
		return connection;
	}

	/**
	 * Sets the connection.
	 * 
	 * @param pConnection the connection
	 */
	public void setConnection(AbstractConnection pConnection)
	{
		connection = pConnection;
	}

	/**
	 * Opens the data source.
	 * 
	 * @throws ModelException if there is no connection
	 */
	public void open() throws ModelException
	{
		// Only the connection is checked; opening does nothing to the books, and nothing else in
		// this class reads the open flag.
		if (connection == null)
		{
			throw new ModelException("The data source has no connection!");
		}

		open = true;
	}

	/**
	 * Closes the data source and its books.
	 */
	public void close()
	{
		// Iterates a snapshot array, so a book that removes itself from this source while closing
		// does not disturb the loop.
		for (IDataBook book : getDataBooks())
		{
			book.close();
		}

		open = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpen()
	{
		return open;
	}

	/**
	 * Adds a book and tells the listeners of {@link #eventDataBookAdded()}.
	 * 
	 * @param pDataBook the book
	 */
	public void addDataBook(IDataBook pDataBook)
	{
		// The duplicate check and the add share one lock, so two threads adding the same book
		// still store it only once.
		synchronized (dataBooks)
		{
			if (dataBooks.contains(pDataBook))
			{
				// A book that is already present is ignored and the listeners are not told a
				// second time.
				return;
			}

			dataBooks.add(pDataBook);
		}

		// The listeners run outside the lock, so a listener may call getDataBooks or addDataBook
		// without blocking on the list.
		if (eventDataBookAdded != null)
		{
			try
			{
				eventDataBookAdded.dispatchEvent(new DataSourceEvent(this, pDataBook));
			}
			catch (RuntimeException re)
			{
				// Runtime exceptions pass through unchanged; checked throwables are wrapped below
				// because this method declares no exceptions.
				throw re;
			}
			catch (Throwable th)
			{
				throw new IllegalStateException("Data book added listener failed!", th);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeDataBook(IDataBook pDataBook)
	{
		synchronized (dataBooks)
		{
			dataBooks.remove(pDataBook);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDataBooks()
	{
		synchronized (dataBooks)
		{
			// Returns a copy of the list, which later adds and removes do not change.
			return dataBooks.toArray(new IDataBook[dataBooks.size()]);
		}
	}

	/**
	 * Gets the listeners that are told when a book is added.
	 * 
	 * @return the listeners
	 */
	public EventHandler<IDataSourceListener> eventDataBookAdded()
	{
		// The handler is created on first use, so addDataBook skips dispatching until someone has
		// asked for the listeners.
		if (eventDataBookAdded == null)
		{
			eventDataBookAdded = new EventHandler<IDataSourceListener>(IDataSourceListener.class);
		}

		return eventDataBookAdded;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook.WriteBackIsolationLevel getWritebackIsolationLevel()
	{
		return writebackIsolationLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel pLevel)
	{
		// Null resets the level to DATA_ROW, so the getter never returns null.
		writebackIsolationLevel = pLevel == null ? IDataBook.WriteBackIsolationLevel.DATA_ROW : pLevel;
	}

	/**
	 * Saves the changes of all open books.
	 * 
	 * @throws ModelException if a book can not be saved
	 */
	public void saveAllDataBooks() throws ModelException
	{
		// Stops at the first book that throws; books later in the list are then left unsaved.
		// Closed books are skipped.
		for (IDataBook book : getDataBooks())
		{
			if (book.isOpen())
			{
				book.saveAllRows();
			}
		}
	}

	/**
	 * Restores the changes of all open books.
	 * 
	 * @throws ModelException if a book can not be restored
	 */
	public void restoreAllDataBooks() throws ModelException
	{
		for (IDataBook book : getDataBooks())
		{
			if (book.isOpen())
			{
				book.restoreAllRows();
			}
		}
	}

	/**
	 * Reloads all open books.
	 * 
	 * @throws ModelException if a book can not be reloaded
	 */
	public void reloadAllDataBooks() throws ModelException
	{
		for (IDataBook book : getDataBooks())
		{
			if (book.isOpen())
			{
				book.reload();
			}
		}
	}

	//****************************************************************
	// Meta data
	//****************************************************************

	/**
	 * Gets the meta data cache role.
	 * 
	 * @return the role
	 */
	public MetaDataCacheRole getMetaDataCacheRole()
	{
		return metaDataCacheRole;
	}

	/**
	 * Sets the meta data cache role.
	 * 
	 * @param pRole the role
	 */
	public void setMetaDataCacheRole(MetaDataCacheRole pRole)
	{
		// Null falls back to DataSource, so getCache always matches one of its cases.
		metaDataCacheRole = pRole == null ? MetaDataCacheRole.DataSource : pRole;
	}

	/**
	 * Gets the meta data of a storage: from the cache, or from the server (the storage's
	 * <code>getMetaData</code>).
	 * 
	 * @param pStorageName the name of the storage object on the server
	 * @return the meta data
	 * @throws ModelException if the server call fails
	 */
	public MetaData getMetaData(String pStorageName) throws ModelException
	{
		// The cache is looked up on every call, so changing the role or the connection takes
		// effect at once.
		Map<String, MetaData> cache = getCache();

		// With the role Off the cache is null and every call goes to the server.
		MetaData md = cache == null ? null : cache.get(pStorageName);

		if (md == null)
		{
			md = (MetaData)call(pStorageName, "getMetaData");

			// A null answer is rejected here, so the cache never holds null; for example, a
			// storage "orders" returning null throws "The storage 'orders' has no meta data!".
			if (md == null)
			{
				throw new ModelException("The storage '" + pStorageName + "' has no meta data!");
			}

			if (cache != null)
			{
				cache.put(pStorageName, md);
			}
		}

		return md;
	}

	/**
	 * Gets the cache of the current role.
	 * 
	 * @return the cache, or <code>null</code> if caching is off
	 */
	private Map<String, MetaData> getCache()
	{
		switch (metaDataCacheRole)
		{
			case Global:
				// The group is created on first use and shared by all data sources whose
				// connections report the same application name; a connection that is null or has
				// no application name lands in one common group.
				return GLOBAL_META_DATA.computeIfAbsent(getGlobalKey(connection), k -> new ConcurrentHashMap<String, MetaData>());
			case Off:
				return null;
			default:
				return metaDataCache;
		}
	}

	/**
	 * Gets the key of a connection in the global cache: its application.
	 * 
	 * @param pConnection the connection, or <code>null</code>
	 * @return the key
	 */
	private static String getGlobalKey(AbstractConnection pConnection)
	{
		if (pConnection == null || pConnection.getApplicationName() == null)
		{
			return "";
		}

		return pConnection.getApplicationName();
	}

	/**
	 * Clears the meta data cache of this data source.
	 */
	public void clearMetaData()
	{
		// Clears only this instance's map; the static global map is left as it is.
		metaDataCache.clear();
	}

	/**
	 * Clears the global meta data cache of a connection's application, or all of it.
	 * 
	 * @param pConnection the connection, or <code>null</code> to clear everything
	 */
	public static void clearGlobalMetaData(AbstractConnection pConnection)
	{
		// Null clears the groups of all applications; a connection clears just the group of its
		// application name.
		if (pConnection == null)
		{
			GLOBAL_META_DATA.clear();
		}
		else
		{
			GLOBAL_META_DATA.remove(getGlobalKey(pConnection));
		}
	}

	/**
	 * Calls a method of a server object through the connection.
	 * 
	 * @param pObjectName the server object
	 * @param pMethodName the method
	 * @param pParameters the parameters
	 * @return the result
	 * @throws ModelException if the data source is closed or the call fails
	 */
	protected Object call(String pObjectName, String pMethodName, Object... pParameters) throws ModelException
	{
		// Only the connection is checked here, not the open flag.
		if (connection == null)
		{
			throw new ModelException("The data source has no connection!");
		}

		try
		{
			return connection.call(pObjectName, pMethodName, pParameters);
		}
		catch (ModelException me)
		{
			// ModelException passes through as is; any other throwable is wrapped with the object
			// and method, e.g. "Call of orders.getMetaData failed!".
			throw me;
		}
		catch (Throwable th)
		{
			throw new ModelException("Call of " + pObjectName + "." + pMethodName + " failed!", th);
		}
	}
}
