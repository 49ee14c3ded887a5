/*
 * Base of all connection events, holding only the connection that fired it; subclasses add call,
 * error or property details, and listeners use getConnection to tell connections apart.
 */
package jvx.rad.remote.event;

import jvx.rad.remote.AbstractConnection;

/**
 * The <code>ConnectionEvent</code> tells that the state of a connection changed.
 */
public class ConnectionEvent
{
	/** the connection. */
	private AbstractConnection connection;
	
	/**
	 * Creates a new <code>ConnectionEvent</code>.
	 * 
	 * @param pConnection the connection
	 */
	public ConnectionEvent(AbstractConnection pConnection)
	{
		connection = pConnection;
	}
	
	/**
	 * Gets the connection.
	 * 
	 * @return the connection
	 */
	public AbstractConnection getConnection()
	{
		return connection;
	}
	
}	// ConnectionEvent
