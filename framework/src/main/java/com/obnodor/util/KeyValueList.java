/*
 * Keeps, for each key, a list of values in the order they were added. put creates a key's list on
 * first use and can skip values the list already holds, while get, contains and keySet read the
 * same map.
 */
package com.obnodor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a list of values.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class KeyValueList<K, V>
{
	/** the values per key. */
	private Map<K, List<V>> map;
	
	/**
	 * Creates an empty list.
	 */
	public KeyValueList()
	{
		this(new HashMap<K, List<V>>());
	}
	
	/**
	 * Creates an empty list with the given map.
	 * 
	 * @param pMap the map that holds the lists
	 */
	protected KeyValueList(Map<K, List<V>> pMap)
	{
		// The given map is stored as it is, so a subclass can choose the map type, and changes
		// made through it show up here.
		map = pMap;
	}
	
	/**
	 * Adds a value to the list of a key.
	 * 
	 * @param pKey the key
	 * @param pValue the value
	 */
	public void put(K pKey, V pValue)
	{
		put(pKey, pValue, false);
	}
	
	/**
	 * Adds a value to the list of a key.
	 * 
	 * @param pKey the key
	 * @param pValue the value
	 * @param pUnique <code>true</code> to add the value only if the list doesn't contain it
	 */
	public void put(K pKey, V pValue, boolean pUnique)
	{
		List<V> list = map.get(pKey);
		
		// A list exists only after the first put for a key, so get returns null, not an empty
		// list, for keys never put.
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(pKey, list);
		}
		
		// The unique check uses the list's contains, so equality follows equals() and each check
		// scans the whole list.
		if (!pUnique || !list.contains(pValue))
		{
			list.add(pValue);
		}
	}
	
	/**
	 * Gets the values of a key.
	 * 
	 * @param pKey the key
	 * @return the values or <code>null</code> if the key has none
	 */
	public List<V> get(K pKey)
	{
		// The stored list itself is returned, so changing it changes the values kept for the key.
		return map.get(pKey);
	}
	
	/**
	 * Gets whether the list of a key contains a value.
	 * 
	 * @param pKey the key
	 * @param pValue the value
	 * @return <code>true</code> if the value is in the list of the key
	 */
	public boolean contains(K pKey, V pValue)
	{
		List<V> list = map.get(pKey);
		
		return list != null && list.contains(pValue);
	}
	
	/**
	 * Gets all keys.
	 * 
	 * @return the keys
	 */
	public Set<K> keySet()
	{
		// Returns the map's own key set, not a copy.
		return map.keySet();
	}
	
}	// KeyValueList
