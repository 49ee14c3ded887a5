/*
 * Signals use of a closed storage or data source. Because it is a DataSourceException, and so a
 * ModelException, it is caught by any handler of either type.
 */
package jvx.rad.persist;

/**
 * The <code>ClosedDataSourceException</code> is thrown when a storage or data source is used while it is
 * closed.
 */
public class ClosedDataSourceException extends DataSourceException
{
	/** the serial version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new <code>ClosedDataSourceException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public ClosedDataSourceException(String pMessage)
	{
		super(pMessage);
	}
}
