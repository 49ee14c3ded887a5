/*
 * Unchecked base exception for failures between a client connection and the server.
 * ConnectionException extends it, so one handler catches both and no throws clause is needed. The
 * constructors only pass the message and the cause to RuntimeException.
 */
package jvx.rad.remote;

/**
 * The <code>CommunicationException</code> is thrown when the communication between a client
 * connection and the server fails.
 */
public class CommunicationException extends RuntimeException
{
	/**
	 * Creates a new <code>CommunicationException</code> without a message.
	 */
	public CommunicationException()
	{
		super();
	}

	/**
	 * Creates a new <code>CommunicationException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public CommunicationException(String pMessage)
	{
		super(pMessage);
	}

	/**
	 * Creates a new <code>CommunicationException</code> with a message and a cause.
	 * 
	 * @param pMessage the message
	 * @param pCause the cause
	 */
	public CommunicationException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	/**
	 * Creates a new <code>CommunicationException</code> with a cause.
	 * 
	 * @param pCause the cause
	 */
	public CommunicationException(Throwable pCause)
	{
		// As defined by Throwable, the message becomes the cause's toString, or null when the
		// cause is null.
		super(pCause);
	}
	
}	// CommunicationException
