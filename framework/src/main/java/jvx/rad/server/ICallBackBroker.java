package jvx.rad.server;

/**
 * The <code>ICallBackBroker</code> publishes messages from a server call to other sessions.
 */
public interface ICallBackBroker
{
	/**
	 * The sessions that get a published message.
	 */
	public enum PublishMode
	{
		/** the current master session. */
		CurrentMasterSession,
		/** all master sessions of the application. */
		AllMasterSessions,
		/** all master sessions of the application except the current one. */
		AllOtherMasterSessions
	}
	
	/**
	 * Publishes a message.
	 * 
	 * @param pMessage the message name
	 * @param pObject the message data
	 * @param pMode the sessions that get the message
	 * @return <code>true</code> if at least one session got the message
	 */
	public boolean publish(String pMessage, Object pObject, PublishMode pMode);
	
}	// ICallBackBroker
