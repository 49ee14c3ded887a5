/*
 * Extends the file handle of the same package with two values that a server-side cache can use:
 * the key the handle is stored under and how long it may stay unused. Both are plain fields with
 * setters and getters, and nothing in the class reads them itself. Whoever caches the handle sets
 * the key and timeout, then reads them back later.
 */
package jvx.rad.io;

import java.io.File;

/**
 * The <code>RemoteFileHandle</code> is a file handle that is made on the server and handed to a
 * client. It can be kept in an object cache under a key for a limited time, so that the client can
 * fetch or upload the content later by that key.
 */
public class RemoteFileHandle extends FileHandle
{
	/** The key under which the handle is kept in the object cache, or <code>null</code>. */
	private Object objectCacheKey;
	
	/** How long the unused handle is kept, in milliseconds; negative for no limit. */
	private long timeout = -1;
	
	/**
	 * Creates a new empty <code>RemoteFileHandle</code>.
	 */
	public RemoteFileHandle()
	{
		super();
	}
	
	/**
	 * Creates a new empty <code>RemoteFileHandle</code> with a file name.
	 * 
	 * @param pFileName the file name
	 */
	public RemoteFileHandle(String pFileName)
	{
		super();
		
		// The empty parent constructor runs first, then the name is set through the inherited
		// setter, so the handle has a name but no content yet.
		setFileName(pFileName);
	}
	
	/**
	 * Creates a new <code>RemoteFileHandle</code> for a file on disk.
	 * 
	 * @param pFile the file
	 */
	public RemoteFileHandle(File pFile)
	{
		super(pFile);
	}
	
	/**
	 * Sets the key under which the handle is kept in the object cache.
	 * 
	 * @param pObjectCacheKey the key
	 */
	public void setObjectCacheKey(Object pObjectCacheKey)
	{
		objectCacheKey = pObjectCacheKey;
	}
	
	/**
	 * Gets the key under which the handle is kept in the object cache.
	 * 
	 * @return the key or <code>null</code>
	 */
	public Object getObjectCacheKey()
	{
		return objectCacheKey;
	}
	
	/**
	 * Sets how long the unused handle is kept.
	 * 
	 * @param pTimeout the time in milliseconds; negative for no limit
	 */
	public void setTimeout(long pTimeout)
	{
		// Stored as given, without a range check. Any negative value, like the field's start value
		// of -1, means no limit, while 0 counts as a limit because it is not negative.
		timeout = pTimeout;
	}
	
	/**
	 * Gets how long the unused handle is kept.
	 * 
	 * @return the time in milliseconds; negative for no limit
	 */
	public long getTimeout()
	{
		return timeout;
	}
	
}	// RemoteFileHandle
