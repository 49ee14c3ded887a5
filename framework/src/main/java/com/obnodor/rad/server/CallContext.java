/*
 * Carries the session, object name and method name of one server call as the current session
 * context. Constructing it makes it current, so callers must release it when the call ends. Sub
 * sessions resolve to their master here, and the callback broker always gets that master, so
 * callbacks raised in a sub session land on its master session.
 */
package com.obnodor.rad.server;

import jvx.rad.server.ICallBackBroker;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * The <code>CallContext</code> is the {@link SessionContext} of one server call.
 */
public class CallContext extends SessionContext
{
	/** the session. */
	private final ISession session;
	
	/** the object name. */
	private final String objectName;
	
	/** the method name. */
	private final String methodName;
	
	/**
	 * Creates a new context and makes it the current one.
	 * 
	 * @param pSession the session
	 * @param pObjectName the object name, <code>null</code> for an action
	 * @param pMethodName the method name
	 */
	public CallContext(ISession pSession, String pObjectName, String pMethodName)
	{
		super();
		
		session = pSession;
		objectName = pObjectName;
		methodName = pMethodName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISession getSession()
	{
		return session;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISession getMasterSession()
	{
		// A master session is its own master.
		if (session instanceof SubSession)
		{
			return ((SubSession)session).getMasterSession();
		}
		
		return session;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getObjectName()
	{
		return objectName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethodName()
	{
		return methodName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICallBackBroker getCallBackBroker()
	{
		// A new broker per call is enough, because the broker holds no state besides the session.
		return new CallBackBroker(getMasterSession());
	}
	
}	// CallContext
