/*
 * Unchecked exception that ends an action quietly: ExceptionHandler.raise logs it at debug level
 * and hands it to no listener. The constructors only pass the cause or message to
 * RuntimeException.
 */
package jvx.rad.util;

/**
 * The <code>SilentAbortException</code> aborts an action without showing an error to the user.
 * Exception handling ignores it.
 */
public class SilentAbortException extends RuntimeException
{
	/**
	 * Creates a new <code>SilentAbortException</code>.
	 */
	public SilentAbortException()
	{
		super();
	}
	
	/**
	 * Creates a new <code>SilentAbortException</code> with a cause.
	 * 
	 * @param pCause the cause
	 */
	public SilentAbortException(Throwable pCause)
	{
		super(pCause);
	}
	
	/**
	 * Creates a new <code>SilentAbortException</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public SilentAbortException(String pMessage)
	{
		super(pMessage);
	}
	
}	// SilentAbortException
