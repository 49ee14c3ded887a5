/*
 * Signals as an unchecked exception that a client asked for an application the server does not
 * know, with the name in the message.
 */
package com.obnodor.rad.server.http.rest;

/**
 * The <code>InvalidApplicationException</code> is thrown if a client requests an application
 * which is not (or no longer) configured on the server.
 */
public class InvalidApplicationException extends RuntimeException
{
	/**
	 * Creates a new instance of <code>InvalidApplicationException</code>.
	 * 
	 * @param pApplicationName the name of the requested application
	 */
	public InvalidApplicationException(String pApplicationName)
	{
		// A null name gives the message "Invalid application 'null'!".
		super("Invalid application '" + pApplicationName + "'!");
	}
	
}	// InvalidApplicationException
