/*
 * Wraps the server's session manager so the package's helpers can reach it through one object; it
 * stores the manager given at construction and hands back that same object.
 */
package com.obnodor.visionx.server;

import com.obnodor.rad.server.SessionManager;

/**
 * The {@link VisionXSessionManager} gives the server-side helpers of VisionX (e.g. the startup
 * reporter) access to the session manager of the server.
 */
final class VisionXSessionManager
{
	/** the session manager of the server. */
	private final SessionManager sessionManager;
	
	/**
	 * Creates a new {@link VisionXSessionManager}.
	 * 
	 * @param pSessionManager the session manager of the server
	 */
	VisionXSessionManager(SessionManager pSessionManager)
	{
		sessionManager = pSessionManager;
	}
	
	/**
	 * Gets the session manager of the server.
	 * 
	 * @return the session manager
	 */
	SessionManager getSessionManager()
	{
		// Returns exactly the instance passed to the constructor, which is null if null was given.
		return sessionManager;
	}
	
}	// VisionXSessionManager
