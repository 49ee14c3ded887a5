/*
 * Static helpers for the values that storage listeners write into audit columns: the user of the
 * current session and the current time, both read anew on every call.
 */
package com.obnodor.rad.persist;

import java.sql.Timestamp;

import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * The <code>TriggerAPI</code> offers the values that storage triggers (listeners of storage events) write
 * into audit columns: the current user and the current time.
 */
public final class TriggerAPI
{
	/**
	 * No instances.
	 */
	private TriggerAPI()
	{
	}

	/**
	 * Gets the name of the user of the current session.
	 * 
	 * @return the user name, or <code>null</code> without session
	 */
	public static String getCurrentUserName()
	{
		ISession session = SessionContext.getCurrentSession();

		// Without a current session the user name is null, not an exception.
		return session != null ? session.getUserName() : null;
	}

	/**
	 * Gets the current time.
	 * 
	 * @return the current time stamp
	 */
	public static Timestamp getCurrentTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}
}
