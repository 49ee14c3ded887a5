/*
 * Defines the exception a remote connection throws when the server no longer holds the session it
 * works in; as a CommunicationException it is caught together with other communication failures,
 * and its constructors only pass message and cause on to that superclass.
 */
package jvx.rad.remote;

/**
 * The <code>SessionExpiredException</code> is thrown when the session of a connection is no longer available on the server.
 */
public class SessionExpiredException extends CommunicationException
{
	/**
	 * Creates a new <code>SessionExpiredException</code> without a message.
	 */
	public SessionExpiredException()
	{
		super();
	}

	/**
	 * Creates a new <code>SessionExpiredException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public SessionExpiredException(String pMessage)
	{
		super(pMessage);
	}

	/**
	 * Creates a new <code>SessionExpiredException</code> with a message and a cause.
	 * 
	 * @param pMessage the message
	 * @param pCause the cause
	 */
	public SessionExpiredException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
	
}	// SessionExpiredException
