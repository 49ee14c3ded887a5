package jvx.rad.remote.event;

/**
 * The <code>IConnectionListener</code> is told about the changes and calls of a connection.
 */
public interface IConnectionListener
{
	/**
	 * Called after the connection was opened.
	 * 
	 * @param pEvent the event
	 */
	public void connectionOpened(ConnectionEvent pEvent);
	
	/**
	 * Called after the connection was opened again.
	 * 
	 * @param pEvent the event
	 */
	public void connectionReOpened(ConnectionEvent pEvent);

	/**
	 * Called after the connection was closed.
	 * 
	 * @param pEvent the event
	 */
	public void connectionClosed(ConnectionEvent pEvent);
	
	/**
	 * Called after an action of the life-cycle object was called.
	 * 
	 * @param pEvent the event
	 */
	public void actionCalled(CallEvent pEvent);

	/**
	 * Called after a method of a server object was called.
	 * 
	 * @param pEvent the event
	 */
	public void objectCalled(CallEvent pEvent);

	/**
	 * Called after a connection property was changed.
	 * 
	 * @param pEvent the event
	 */
	public void propertyChanged(PropertyEvent pEvent);

	/**
	 * Called when a request of the connection failed.
	 * 
	 * @param pEvent the event
	 */
	public void callError(CallErrorEvent pEvent);
	
}	// IConnectionListener
