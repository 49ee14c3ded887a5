/*
 * Serves a client connection by calling the in-process server directly. open and openSub create
 * sessions and store their id in the connection info, and call sends the changed client properties
 * with each batch of calls. After each step, the server's client properties are copied back into
 * the info. The id set by open must be present before call, setAndCheckAlive, setNewPassword or
 * close can use it.
 */
package com.obnodor.rad.server;

import jvx.rad.remote.ConnectionInfo;
import jvx.rad.remote.IConnection;

/**
 * The <code>DirectServerConnection</code> is an {@link IConnection} to the {@link Server} of the
 * own process: the server objects run in the process of the client, and calls are passed on
 * without serialization.
 */
public class DirectServerConnection implements IConnection
{
	/** the server. */
	private final Server server;
	
	/**
	 * Creates a new <code>DirectServerConnection</code> to the server of this process.
	 */
	public DirectServerConnection()
	{
		server = Server.getInstance();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void open(ConnectionInfo pConnectionInfo) throws Throwable
	{
		// takeChangedProperties hands over the client's pending property changes, so they are sent
		// once with session creation.
		Object oId = server.createMasterSession(pConnectionInfo.getApplicationName(), pConnectionInfo.takeChangedProperties(), 
				                                pConnectionInfo.getTimeout());

		pConnectionInfo.setConnectionId(oId);
		pConnectionInfo.applyServerProperties(server.getClientProperties(oId));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void openSub(ConnectionInfo pMasterConnectionInfo, ConnectionInfo pSubConnectionInfo, String pLifeCycleName) throws Throwable
	{
		// The sub session is created under the master named by the master info's id, so the master
		// connection must be open.
		Object oId = server.createSubSession(pMasterConnectionInfo.getConnectionId(), pLifeCycleName, 
				                             pSubConnectionInfo.takeChangedProperties());
		
		pSubConnectionInfo.setConnectionId(oId);
		pSubConnectionInfo.applyServerProperties(server.getClientProperties(oId));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object[] call(ConnectionInfo pConnectionInfo, String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable
	{
		Object oId = pConnectionInfo.getConnectionId();
		
		try
		{
			return server.execute(oId, pConnectionInfo.takeChangedProperties(), pConnectionInfo.getTimeout(), 
					              pObjectNames, pMethodNames, pParameters);
		}
		finally
		{
			// Runs in finally, so properties reach the client even when the calls throw. It is
			// skipped once the server no longer reports the session alive.
			if (server.setAndCheckAlive(oId))
			{
				pConnectionInfo.applyServerProperties(server.getClientProperties(oId));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setNewPassword(ConnectionInfo pConnectionInfo, String pOldPassword, String pNewPassword) throws Throwable
	{
		server.changePassword(pConnectionInfo.getConnectionId(), pOldPassword, pNewPassword);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean setAndCheckAlive(ConnectionInfo pConnectionInfo) throws Throwable
	{
		Object oId = pConnectionInfo.getConnectionId();
		
		if (server.setAndCheckAlive(oId))
		{
			pConnectionInfo.applyServerProperties(server.getClientProperties(oId));
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void close(ConnectionInfo pConnectionInfo) throws Throwable
	{
		server.destroySession(pConnectionInfo.getConnectionId());
	}
	
}	// DirectServerConnection
