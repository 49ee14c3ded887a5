package com.obnodor.rad.persist.jdbc;

import java.sql.Connection;

import jvx.rad.persist.DataSourceException;

/**
 * The <code>IDBAccess</code> is a database connection that storages and server objects use: it opens and
 * closes the JDBC connection and hands it out.
 */
public interface IDBAccess
{
	/**
	 * Opens the connection.
	 * 
	 * @throws DataSourceException if the connection can not be opened
	 */
	public void open() throws DataSourceException;

	/**
	 * Tells whether the connection is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen();

	/**
	 * Closes the connection.
	 */
	public void close();

	/**
	 * Gets the JDBC connection.
	 * 
	 * @return the connection, or <code>null</code> if not open
	 */
	public Connection getConnection();
}
