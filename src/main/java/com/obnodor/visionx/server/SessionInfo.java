package com.obnodor.visionx.server;

import com.obnodor.visionx.beans.LockInfo;

import java.util.Date;

import jvx.rad.server.ISession;

/**
 * Helper class to save the user of a session with the date when the info was created.
 */
class SessionInfo
{

	/** The id of the session. */
	Object sessionId;
	
	/** Current user of session. */
	private String userName;
	
	/** Session's creation date. */
	private Date creationDate;
	
	/** The <code>LockInfo</code>. */
	private LockInfo lockInfo;
	
	/**
	 * Creates a new <code>SessionInfo</code> object for a new session.
	 * 
	 * @param pSession session which has been activated
	 */
	public SessionInfo(ISession pSession)
	{
		this.sessionId = pSession.getId();
		this.userName = pSession.getUserName();
		// The creation date is taken when this info is built, not from the session.
		this.creationDate = new Date(System.currentTimeMillis());
	}

	/**
	 * Gets the <code>LockInfo</code>.
	 * @return the <code>LockInfo</code>.
	 */
	public LockInfo getLockInfo()
	{
		// The LockInfo is built once on first access and the same instance is returned afterwards.
		if (lockInfo == null)
		{
			lockInfo = new LockInfo();
			lockInfo.setUserName(userName);
			lockInfo.setCreation(creationDate);
		}
		return lockInfo;
	}
}
