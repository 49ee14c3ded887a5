/*
 * Unchecked exception for connection-state errors; the shown code throws it when a call needs an
 * open connection that is closed and when an open connection is opened again. Handlers of
 * CommunicationException catch it too.
 */
package jvx.rad.remote;

/**
 * The <code>ConnectionException</code> is thrown when a connection could not be established or is not valid.
 */
public class ConnectionException extends CommunicationException
{
	/**
	 * Creates a new <code>ConnectionException</code> without a message.
	 */
	public ConnectionException()
	{
		super();
	}

	/**
	 * Creates a new <code>ConnectionException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public ConnectionException(String pMessage)
	{
		super(pMessage);
	}

	/**
	 * Creates a new <code>ConnectionException</code> with a message and a cause.
	 * 
	 * @param pMessage the message
	 * @param pCause the cause
	 */
	public ConnectionException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
	
}	// ConnectionException
