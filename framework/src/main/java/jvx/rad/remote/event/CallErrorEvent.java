/*
 * Wraps the error a failed request of a connection ended with, so connection listeners get the
 * connection and the failure together; getCause just returns the stored error.
 */
package jvx.rad.remote.event;

import jvx.rad.remote.AbstractConnection;

/**
 * The <code>CallErrorEvent</code> tells that a request of a connection failed.
 */
public class CallErrorEvent extends ConnectionEvent
{
	/** the cause. */
	private Throwable cause;
	
	/**
	 * Creates a new <code>CallErrorEvent</code>.
	 * 
	 * @param pConnection the connection
	 * @param pCause the error
	 */
	public CallErrorEvent(AbstractConnection pConnection, Throwable pCause)
	{
		super(pConnection);
		
		cause = pCause;
	}
	
	/**
	 * Gets the error.
	 * 
	 * @return the error
	 */
	public Throwable getCause()
	{
		return cause;
	}
	
}	// CallErrorEvent
