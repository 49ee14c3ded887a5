/*
 * Gives the whole process one shared expiring object cache through static methods. Every call goes
 * to the same ObjectCacheInstance, so all callers share its keys, its expiry times and its
 * cleanup. Objects put by one part of the program can be read, replaced or removed by another
 * under the same key.
 */
package com.obnodor.util;

/**
 * The global cache of objects with an expiry time.
 * 
 * @see ObjectCacheInstance
 */
public final class ObjectCache
{
	/** the global cache. */
	private static final ObjectCacheInstance INSTANCE = new ObjectCacheInstance();
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ObjectCache()
	{
	}
	
	/**
	 * Puts an object that never expires.
	 * 
	 * @param pKey the key
	 * @param pObject the object
	 * @return the previous object or <code>null</code>
	 */
	public static Object put(Object pKey, Object pObject)
	{
		// Stored with the negative timeout that the instance treats as no expiry.
		return INSTANCE.put(pKey, pObject);
	}
	
	/**
	 * Puts an object under a new unique key.
	 * 
	 * @param pObject the object
	 * @param pTimeout the time to live in milliseconds, or a negative value for no expiry
	 * @return the new key (a String)
	 */
	public static Object put(Object pObject, long pTimeout)
	{
		// The returned key is a new random UUID string, so it does not clash with keys used
		// elsewhere in the shared cache.
		return INSTANCE.put(pObject, pTimeout);
	}
	
	/**
	 * Puts an object.
	 * 
	 * @param pKey the key
	 * @param pObject the object
	 * @param pTimeout the time to live in milliseconds, or a negative value for no expiry
	 * @return the previous object or <code>null</code>
	 */
	public static Object put(Object pKey, Object pObject, long pTimeout)
	{
		// A put under an existing key replaces the entry and its expiry time.
		return INSTANCE.put(pKey, pObject, pTimeout);
	}
	
	/**
	 * Gets an object.
	 * 
	 * @param pKey the key
	 * @return the object or <code>null</code>
	 */
	public static Object get(Object pKey)
	{
		return INSTANCE.get(pKey);
	}
	
	/**
	 * Removes an object.
	 * 
	 * @param pKey the key
	 * @return the removed object or <code>null</code>
	 */
	public static Object remove(Object pKey)
	{
		return INSTANCE.remove(pKey);
	}
	
}	// ObjectCache
