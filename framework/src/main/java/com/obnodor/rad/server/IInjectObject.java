package com.obnodor.rad.server;

import jvx.rad.server.ISession;

/**
 * An <code>IInjectObject</code> is put into the life-cycle object of every new session, under its
 * default name. The classes are named, separated by commas, in the application property
 * <code>/application/injectobjects</code>.
 */
public interface IInjectObject
{
	/**
	 * Gets the name under which the object is put into the life-cycle object.
	 * 
	 * @return the name
	 */
	public String getDefaultName();
	
	/**
	 * Initializes the object for a new session. A {@link jvx.rad.util.SilentAbortException} skips
	 * the object for this session.
	 * 
	 * @param pSession the new session
	 */
	public void init(ISession pSession);
	
}	// IInjectObject
