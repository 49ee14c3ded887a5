/*
 * The exception that every IStorage method declares. As a ModelException it travels through model
 * code unchanged, and its three constructors only pass the message and cause on to ModelException.
 */
package jvx.rad.persist;

import jvx.rad.model.ModelException;

/**
 * The <code>DataSourceException</code> is thrown when a storage or a data source can not read, write or
 * describe its data.
 */
public class DataSourceException extends ModelException
{
	/** the serial version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new <code>DataSourceException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public DataSourceException(String pMessage)
	{
		super(pMessage);
	}

	/**
	 * Creates a new <code>DataSourceException</code> with a message and the cause.
	 * 
	 * @param pMessage the message
	 * @param pCause the cause
	 */
	public DataSourceException(String pMessage, Throwable pCause)
	{
		// Keeps the underlying failure as the cause, e.g. an SQLException raised by a database
		// storage.
		super(pMessage, pCause);
	}

	/**
	 * Creates a new <code>DataSourceException</code> for a cause.
	 * 
	 * @param pCause the cause
	 */
	public DataSourceException(Throwable pCause)
	{
		super(pCause);
	}
}
