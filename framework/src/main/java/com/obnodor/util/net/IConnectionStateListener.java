package com.obnodor.util.net;

/**
 * The <code>IConnectionStateListener</code> is told when a client connects to or disconnects from
 * a {@link CommunicationServer}.
 */
public interface IConnectionStateListener
{
	/**
	 * Is called when a connection starts or ends.
	 * 
	 * @param pHandler the handler of the connection; {@link CommunicationHandler#isActive()} tells
	 *                 whether it started or ended
	 */
	public void stateChanged(CommunicationHandler pHandler);
	
}	// IConnectionStateListener
