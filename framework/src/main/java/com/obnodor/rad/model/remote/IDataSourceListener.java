package com.obnodor.rad.model.remote;

import jvx.rad.model.event.DataSourceEvent;

/**
 * The <code>IDataSourceListener</code> is told when a data book is added to a {@link RemoteDataSource}.
 */
public interface IDataSourceListener
{
	/**
	 * Called when a data book was added.
	 * 
	 * @param pDataSourceEvent the event, with the added book
	 * @throws Throwable if the listener fails
	 */
	public void dataBookAdded(DataSourceEvent pDataSourceEvent) throws Throwable;
}
