package jvx.rad.remote;

/**
 * The <code>IConnection</code> carries the requests of a client connection to the server: it opens
 * and closes sessions and executes calls of server objects. The state of one connection is held
 * by its {@link ConnectionInfo}.
 */
public interface IConnection
{
	/**
	 * Opens a master session. The connection id is set in the connection info.
	 * 
	 * @param pConnectionInfo the connection info
	 * @throws Throwable if the session can not be opened, e.g. the authentication failed
	 */
	public void open(ConnectionInfo pConnectionInfo) throws Throwable;

	/**
	 * Opens a sub session of an open master session. The connection id is set in the sub
	 * connection info.
	 * 
	 * @param pMasterConnectionInfo the connection info of the master connection
	 * @param pSubConnectionInfo the connection info of the sub connection
	 * @param pLifeCycleName the class name of the life-cycle object of the sub session
	 * @throws Throwable if the session can not be opened
	 */
	public void openSub(ConnectionInfo pMasterConnectionInfo, ConnectionInfo pSubConnectionInfo, String pLifeCycleName) throws Throwable;
	
	/**
	 * Calls methods of server objects, one after another.
	 * 
	 * @param pConnectionInfo the connection info
	 * @param pObjectNames the object names; <code>null</code> calls an action of the life-cycle object
	 * @param pMethodNames the method names
	 * @param pParameters the parameters of each call
	 * @return the result of each call
	 * @throws Throwable if a call failed
	 */
	public Object[] call(ConnectionInfo pConnectionInfo, String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable;

	/**
	 * Changes the password of the user of a master session.
	 * 
	 * @param pConnectionInfo the connection info
	 * @param pOldPassword the current password
	 * @param pNewPassword the new password
	 * @throws Throwable if the password could not be changed
	 */
	public void setNewPassword(ConnectionInfo pConnectionInfo, String pOldPassword, String pNewPassword) throws Throwable;

	/**
	 * Tells the server that the connection is alive and checks that its session still exists.
	 * 
	 * @param pConnectionInfo the connection info
	 * @return <code>true</code> if the session is alive, <code>false</code> if it is gone
	 * @throws Throwable if the server can not be reached
	 */
	public boolean setAndCheckAlive(ConnectionInfo pConnectionInfo) throws Throwable;
	
	/**
	 * Closes a session.
	 * 
	 * @param pConnectionInfo the connection info
	 * @throws Throwable if the session could not be closed
	 */
	public void close(ConnectionInfo pConnectionInfo) throws Throwable;
	
}	// IConnection
