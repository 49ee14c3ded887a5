package jvx.rad.application;

import jvx.rad.model.IDataSource;

/**
 * An object (application, screen or content) that holds a data source for its data books.
 */
public interface IDataSourceHandler
{
	/**
	 * Gets the data source.
	 *
	 * @return the data source
	 */
	public IDataSource getDataSource();
}
