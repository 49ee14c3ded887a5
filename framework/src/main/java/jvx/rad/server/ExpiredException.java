/*
 * Signals that authentication refused a user because the password or account has expired; it
 * extends SecurityException and takes only a message.
 */
package jvx.rad.server;

/**
 * The <code>ExpiredException</code> is thrown by the authentication when the password or the account of a user has expired.
 */
public class ExpiredException extends SecurityException
{
	/**
	 * Creates a new <code>ExpiredException</code>.
	 * 
	 * @param pMessage the message
	 */
	public ExpiredException(String pMessage)
	{
		super(pMessage);
	}
	
}	// ExpiredException
