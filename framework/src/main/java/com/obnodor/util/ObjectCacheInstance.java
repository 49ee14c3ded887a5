/*
 * Caches objects under keys, each with an absolute expiry time. All public access is synchronized,
 * and every put, get and remove first runs cleanup. Cleanup drops entries that have expired and
 * IValidatable objects that report themselves invalid, so stale objects disappear only when the
 * cache is next used. There is no background thread.
 */
package com.obnodor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * A cache of objects with an expiry time. Expired objects, and {@link IValidatable} objects that are no
 * longer valid, are removed when the cache is accessed.
 */
public class ObjectCacheInstance
{
	/** the cached entries. */
	private Map<Object, Entry> entries = new HashMap<Object, Entry>();
	
	/**
	 * Creates an empty cache.
	 */
	public ObjectCacheInstance()
	{
	}
	
	/**
	 * Puts an object that never expires.
	 * 
	 * @param pKey the key
	 * @param pObject the object
	 * @return the previous object or <code>null</code>
	 */
	public Object put(Object pKey, Object pObject)
	{
		// -1 is below zero, so the entry gets Long.MAX_VALUE as its expiry and is removed only
		// when replaced, removed or found invalid.
		return put(pKey, pObject, -1);
	}
	
	/**
	 * Puts an object under a new unique key.
	 * 
	 * @param pObject the object
	 * @param pTimeout the time to live in milliseconds, or a negative value for no expiry
	 * @return the new key (a String)
	 */
	public Object put(Object pObject, long pTimeout)
	{
		// A random UUID is used as the key, so callers must keep the returned key to find the
		// object again.
		String sKey = UUID.randomUUID().toString();
		
		put(sKey, pObject, pTimeout);
		
		return sKey;
	}
	
	/**
	 * Puts an object.
	 * 
	 * @param pKey the key
	 * @param pObject the object
	 * @param pTimeout the time to live in milliseconds, or a negative value for no expiry
	 * @return the previous object or <code>null</code>
	 */
	public synchronized Object put(Object pKey, Object pObject, long pTimeout)
	{
		// Cleanup runs first, so an expired old entry under the same key is not returned as the
		// previous object.
		cleanup();
		
		Entry entry = new Entry();
		entry.object = pObject;
		// Expiry is absolute. With a timeout of 5000 at time T, the entry expires at T+5000.
		// Because cleanup removes only entries where expires < now, the entry is still returned at
		// exactly T+5000.
		entry.expires = pTimeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + pTimeout;
		
		Entry old = entries.put(pKey, entry);
		
		return old == null ? null : old.object;
	}
	
	/**
	 * Gets an object.
	 * 
	 * @param pKey the key
	 * @return the object or <code>null</code> if it is not cached or expired
	 */
	public synchronized Object get(Object pKey)
	{
		cleanup();
		
		Entry entry = entries.get(pKey);
		
		return entry == null ? null : entry.object;
	}
	
	/**
	 * Removes an object.
	 * 
	 * @param pKey the key
	 * @return the removed object or <code>null</code> if it was not cached or expired
	 */
	public synchronized Object remove(Object pKey)
	{
		cleanup();
		
		Entry entry = entries.remove(pKey);
		
		return entry == null ? null : entry.object;
	}
	
	/**
	 * Removes expired and invalid objects.
	 */
	private void cleanup()
	{
		long lNow = System.currentTimeMillis();
		
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();)
		{
			Entry entry = it.next();
			
			// Validity is asked on every access for every IValidatable entry, so isValid runs
			// under the cache lock and its cost adds up with the cache size.
			if (entry.expires < lNow || (entry.object instanceof IValidatable && !((IValidatable)entry.object).isValid()))
			{
				it.remove();
			}
		}
	}
	
	/**
	 * A cached object.
	 */
	private static final class Entry
	{
		/** the object. */
		private Object object;
		
		/** the expiry time. */
		private long expires;
	}
	
}	// ObjectCacheInstance
