/*
 * Publishes a callback value under a property name made of a fixed prefix and the message. It goes
 * either only to the publishing session, or to the master sessions of the same application found
 * by scanning every session the server's session manager holds. Clients pick the property up with
 * their next response.
 */
package com.obnodor.rad.server;

import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.ICallBackBroker;
import jvx.rad.server.ISession;

/**
 * The <code>CallBackBroker</code> publishes a message to master sessions of the application of a
 * session. The message is set as the session property <code>server.callback.&lt;message&gt;</code>,
 * so the clients get it with their next response.
 */
public class CallBackBroker implements ICallBackBroker
{
	/** the prefix of the properties with published messages. */
	public static final String PREFIX_CALLBACK = IConnectionConstants.PREFIX_SERVER + "callback.";
	
	/** the master session that publishes. */
	private final ISession session;
	
	/**
	 * Creates a new <code>CallBackBroker</code>.
	 * 
	 * @param pSession the master session that publishes
	 */
	public CallBackBroker(ISession pSession)
	{
		session = pSession;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean publish(String pMessage, Object pObject, PublishMode pMode)
	{
		boolean bPublished = false;
		
		// CurrentMasterSession always reports success and never checks the session's application.
		if (pMode == PublishMode.CurrentMasterSession)
		{
			session.setProperty(PREFIX_CALLBACK + pMessage, pObject);
			
			return true;
		}
		
		for (ISession target : Server.getInstance().getSessionManager().getSessions())
		{
			// A publisher without an application name reaches no one in the other modes.
			// OtherMasterSessions skips the publisher by id. The result stays false when nothing
			// matched, e.g. when the publisher is the only master session of its application.
			if (target instanceof MasterSession
				&& session.getApplicationName() != null
				&& session.getApplicationName().equals(target.getApplicationName())
				&& (pMode == PublishMode.AllMasterSessions || !target.getId().equals(session.getId())))
			{
				target.setProperty(PREFIX_CALLBACK + pMessage, pObject);
				
				bPublished = true;
			}
		}
		
		return bPublished;
	}
	
}	// CallBackBroker
