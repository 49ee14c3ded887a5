/*
 * Signals that authentication refused a user because the account is not active; it extends
 * SecurityException and takes only a message.
 */
package jvx.rad.server;

/**
 * The <code>InactiveException</code> is thrown by the authentication when the account of a user is not active.
 */
public class InactiveException extends SecurityException
{
	/**
	 * Creates a new <code>InactiveException</code>.
	 * 
	 * @param pMessage the message
	 */
	public InactiveException(String pMessage)
	{
		super(pMessage);
	}
	
}	// InactiveException
