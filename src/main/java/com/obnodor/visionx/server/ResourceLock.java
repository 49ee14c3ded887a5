/*
 * Records who holds a resource lock and since when. The constructor reads the session's id and
 * user name and stamps the current time, and getLockInfo turns the user and time into a LockInfo
 * for other sessions.
 */
package com.obnodor.visionx.server;

import java.util.Date;

import com.obnodor.visionx.beans.LockInfo;

import jvx.rad.server.ISession;

/**
 * The {@link ResourceLock} is the lock of a resource (a source file) by a session.
 */
final class ResourceLock
{
	/** the id of the session that holds the lock. */
	final Object sessionId;
	
	/** the name of the user that holds the lock. */
	private final String userName;
	
	/** the time when the lock was taken. */
	private final Date creation;
	
	/**
	 * Creates a new {@link ResourceLock} for a session.
	 * 
	 * @param pSession the session that takes the lock
	 */
	ResourceLock(ISession pSession)
	{
		sessionId = pSession.getId();
		userName = pSession.getUserName();
		// Taken once, when the lock is built, so it is the time the lock was created and not the
		// time it is queried.
		creation = new Date();
	}
	
	/**
	 * Gets the information about the lock for other sessions.
	 * 
	 * @return the lock information
	 */
	LockInfo getLockInfo()
	{
		LockInfo info = new LockInfo();
		
		info.setUserName(userName);
		// A new Date is built from the milliseconds, so a receiver that changes the returned date
		// does not change this lock's creation time.
		info.setCreation(new Date(creation.getTime()));
		
		return info;
	}
	
}	// ResourceLock
