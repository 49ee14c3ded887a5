package jvx.rad.application;

import jvx.rad.remote.AbstractConnection;

/**
 * An object that holds a connection to a server.
 */
public interface IConnectable
{
	/**
	 * Gets the connection.
	 *
	 * @return the connection, <code>null</code> if none was created
	 */
	public AbstractConnection getConnection();

	/**
	 * Whether the connection is open.
	 *
	 * @return <code>true</code> if connected
	 */
	public boolean isConnected();
}
