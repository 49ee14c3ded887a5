/*
 * Keeps values per key object, matching keys by identity rather than equals and holding them only
 * through weak references, so an entry vanishes once its key is otherwise unreachable. Every
 * stored key is wrapped in an IdentityWeakReference registered with the queue. When the collector
 * clears one, the reference lands in the queue, and expunge, run at the start of nearly every
 * operation, removes its entry from the backing HashMap. Lookups build a throwaway reference
 * without a queue, which equals a stored one only while both point to the same live instance.
 */
package com.obnodor.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry disappears when its key is no longer
 * referenced elsewhere.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V>
{
	/** the queue of cleared keys. */
	private ReferenceQueue<K> queue = new ReferenceQueue<K>();
	
	/** the entries. */
	private Map<IdentityWeakReference<K>, V> map = new HashMap<IdentityWeakReference<K>, V>();
	
	/**
	 * Creates an empty map.
	 */
	public WeakIdentityHashMap()
	{
	}
	
	/**
	 * Gets the value of a key.
	 * 
	 * @param pKey the key
	 * @return the value or <code>null</code>
	 */
	@Override
	public V get(Object pKey)
	{
		expunge();
		
		// The probe reference gets no queue, so it is never enqueued and cannot later trigger a
		// removal.
		return map.get(new IdentityWeakReference<Object>(pKey, null));
	}
	
	/**
	 * Puts a value.
	 * 
	 * @param pKey the key
	 * @param pValue the value
	 * @return the previous value or <code>null</code>
	 */
	@Override
	public V put(K pKey, V pValue)
	{
		expunge();
		
		// Only stored keys get the queue; if the key is already present, the HashMap keeps its
		// existing reference and only the value changes.
		return map.put(new IdentityWeakReference<K>(pKey, queue), pValue);
	}
	
	/**
	 * Removes a key.
	 * 
	 * @param pKey the key
	 * @return the removed value or <code>null</code>
	 */
	@Override
	public V remove(Object pKey)
	{
		expunge();
		
		return map.remove(new IdentityWeakReference<Object>(pKey, null));
	}
	
	/**
	 * Gets whether the key is in the map.
	 * 
	 * @param pKey the key
	 * @return <code>true</code> if the same instance is a key
	 */
	@Override
	public boolean containsKey(Object pKey)
	{
		expunge();
		
		return map.containsKey(new IdentityWeakReference<Object>(pKey, null));
	}
	
	/**
	 * Removes all entries.
	 */
	@Override
	public void clear()
	{
		map.clear();
		
		// Queued references belong to entries just dropped by clear, so they are discarded here
		// instead of being expunged later.
		while (queue.poll() != null)
		{
			// drain
		}
	}
	
	/**
	 * Gets the number of entries.
	 * 
	 * @return the size
	 */
	@Override
	public int size()
	{
		expunge();
		
		return map.size();
	}
	
	/**
	 * Gets a snapshot of the entries whose keys are still referenced.
	 * 
	 * @return the entries
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		expunge();
		
		Set<Map.Entry<K, V>> set = new LinkedHashSet<Map.Entry<K, V>>();
		
		for (Map.Entry<IdentityWeakReference<K>, V> entry : map.entrySet())
		{
			// A key can still be cleared after expunge ran, so the null check skips such entries.
			K key = entry.getKey().get();
			
			if (key != null)
			{
				set.add(new AbstractMap.SimpleEntry<K, V>(key, entry.getValue())
				{
					/**
					 * Sets the value in the entry and in the map.
					 * 
					 * @param pValue the value
					 * @return the previous value
					 */
					@Override
					public V setValue(V pValue)
					{
						// Writes through to the backing map under the stored reference, so setting
						// a value in the snapshot changes the map too; removing from the snapshot
						// does not.
						map.put(entry.getKey(), pValue);
						
						return super.setValue(pValue);
					}
				});
			}
		}
		
		return set;
	}
	
	/**
	 * Removes the entries of cleared keys.
	 */
	private void expunge()
	{
		Object ref;
		
		while ((ref = queue.poll()) != null)
		{
			// The queued object is the stored key itself, so equals matches it through the
			// identity check, and its fixed hash finds the bucket.
			map.remove(ref);
		}
	}
	
	/**
	 * A weak reference that compares its referent by identity.
	 * 
	 * @param <T> the referent type
	 */
	private static final class IdentityWeakReference<T> extends WeakReference<T>
	{
		/** the identity hash of the referent. */
		private final int hash;
		
		/**
		 * Creates a reference.
		 * 
		 * @param pReferent the referent
		 * @param pQueue the queue or <code>null</code>
		 */
		IdentityWeakReference(T pReferent, ReferenceQueue<? super T> pQueue)
		{
			super(pReferent, pQueue);
			
			// Computed once, because after the referent is cleared the entry must still hash to
			// the bucket it was stored under.
			hash = System.identityHashCode(pReferent);
		}
		
		/**
		 * Gets the identity hash of the referent.
		 * 
		 * @return the hash
		 */
		@Override
		public int hashCode()
		{
			return hash;
		}
		
		/**
		 * Compares the referents by identity.
		 * 
		 * @param pObject the other reference
		 * @return <code>true</code> if both refer to the same instance, or are the same cleared reference
		 */
		@Override
		public boolean equals(Object pObject)
		{
			if (pObject == this)
			{
				return true;
			}
			
			if (!(pObject instanceof IdentityWeakReference))
			{
				return false;
			}
			
			Object referent = get();
			
			// A cleared reference equals nothing but itself, so entries of different collected
			// keys never match one another.
			return referent != null && referent == ((IdentityWeakReference<?>)pObject).get();
		}
	}
	
}	// WeakIdentityHashMap
