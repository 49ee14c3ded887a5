/*
 * Map whose values are stored wrapped in weak references, and also put into ObjectCache under the
 * same key with a timeout of 45 * 60 * 1000 = 2,700,000 ms (45 minutes). A get on an entry whose
 * value has been collected returns null and drops that entry from the map.
 */
package com.obnodor.visionx.server.object.util;

import com.obnodor.util.ObjectCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This class is a special kind of hash map. All values are stored with weak references and are
 * additionally kept in the object cache for 45 minutes.
 */
public abstract class WeakStorageMap extends HashMap
{

	/**
	 * {@inheritDoc}
	 */
	public Object put(Object pKey, Object pValue)
	{
		ObjectCache.put(pKey, pValue, 45 * 60 * 1000);
		// The map holds only WeakReference wrappers, so the previous value comes back as one and
		// is unwrapped below.
		WeakReference reference = (WeakReference)super.put(pKey, new WeakReference(pValue));

		if (reference == null)
		{
			return null;
		}
		else
		{
			// the new entry replaced the old one, so nothing stale is left to remove
			return reference.get();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object get(Object pKey)
	{
		WeakReference reference = (WeakReference)super.get(pKey);

		if (reference == null)
		{
			return null;
		}
		else
		{
			Object value = reference.get();

			if (value == null)
			{
				// The referent was collected, so the dead entry is removed and later lookups take
				// the plain null path.
				remove(pKey);
			}

			return value;
		}
	}

}
