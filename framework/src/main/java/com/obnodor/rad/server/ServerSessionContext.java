/*
 * Gives work that is not a client call, such as creating or ending a session, a current
 * ServerContext that reports the given session; callers must release it when done.
 */
package com.obnodor.rad.server;

import jvx.rad.server.ISession;
import jvx.rad.server.ServerContext;

/**
 * The <code>ServerSessionContext</code> is the {@link ServerContext} of server work for a session
 * that is no client call, e.g. its creation or its end.
 */
public class ServerSessionContext extends ServerContext
{
	/** the session. */
	private final ISession session;
	
	/**
	 * Creates a new context and makes it the current one.
	 * 
	 * @param pSession the session
	 */
	public ServerSessionContext(ISession pSession)
	{
		super();
		
		session = pSession;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISession getSession()
	{
		return session;
	}
	
}	// ServerSessionContext
