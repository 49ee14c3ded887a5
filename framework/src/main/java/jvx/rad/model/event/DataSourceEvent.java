/*
 * Carries a data source and the data book added to or removed from it. The event holds no kind of
 * change, so it cannot tell by itself which of the two happened.
 */
package jvx.rad.model.event;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;

/**
 * Tells that a data book was added to or removed from a data source.
 */
public class DataSourceEvent
{
	/** the data source. */
	private IDataSource dataSource;
	
	/** the data book. */
	private IDataBook dataBook;

	/**
	 * Creates an event.
	 * 
	 * @param pDataSource the data source
	 * @param pDataBook the data book
	 */
	public DataSourceEvent(IDataSource pDataSource, IDataBook pDataBook)
	{
		dataSource = pDataSource;
		dataBook = pDataBook;
	}

	/**
	 * Gets the data source.
	 * 
	 * @return the data source
	 */
	public IDataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * Gets the data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

}	// DataSourceEvent
