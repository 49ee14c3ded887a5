/*
 * Keeps a Hashtable of per-group Hashtables and creates a group's table on its first put. All
 * methods are synchronized on the instance, so a lookup and the creation of a group happen as one
 * step.
 */
package com.obnodor.util;

import java.util.Hashtable;

/**
 * A table of values grouped by a group key: each group holds its own key/value table.
 * 
 * @param <G> the group type
 * @param <K> the key type
 * @param <V> the value type
 */
public class GroupHashtable<G, K, V>
{
	/** the tables per group. */
	private Hashtable<G, Hashtable<K, V>> groups = new Hashtable<G, Hashtable<K, V>>();
	
	/**
	 * Creates an empty table.
	 */
	public GroupHashtable()
	{
	}
	
	/**
	 * Puts a value into a group.
	 * 
	 * @param pGroup the group
	 * @param pKey the key
	 * @param pValue the value
	 * @return the previous value or <code>null</code>
	 */
	public synchronized V put(G pGroup, K pKey, V pValue)
	{
		// Hashtable rejects null keys and values, so a null group, key or value causes a
		// NullPointerException.
		Hashtable<K, V> table = groups.get(pGroup);
		
		if (table == null)
		{
			table = new Hashtable<K, V>();
			// The group's table is created only when a value is put into it.
			groups.put(pGroup, table);
		}
		
		return table.put(pKey, pValue);
	}
	
	/**
	 * Gets a value of a group.
	 * 
	 * @param pGroup the group
	 * @param pKey the key
	 * @return the value or <code>null</code>
	 */
	public synchronized V get(G pGroup, K pKey)
	{
		Hashtable<K, V> table = groups.get(pGroup);
		
		// An unknown group gives null without creating a table.
		return table == null ? null : table.get(pKey);
	}
	
	/**
	 * Removes all groups.
	 */
	public synchronized void clear()
	{
		// Removes every group and all of its values.
		groups.clear();
	}
	
}	// GroupHashtable
