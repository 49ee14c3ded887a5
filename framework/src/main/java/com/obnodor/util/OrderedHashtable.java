/*
 * Extends Hashtable with a list that records the order in which keys were first put. put, remove
 * and clear keep that list in step with the table, and the list drives keys, elements, keySet,
 * values, entrySet and clone. All of these return snapshots in insertion order, not live views,
 * and every method is synchronized on the table like Hashtable itself.
 */
package com.obnodor.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Hashtable} that keeps the insertion order of its keys: keys, values and entries are iterated in the
 * order the keys were first put.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class OrderedHashtable<K, V> extends Hashtable<K, V>
{
	/** the keys in insertion order. */
	private List<K> order = new ArrayList<K>();
	
	/**
	 * Creates an empty table.
	 */
	public OrderedHashtable()
	{
		super();
	}
	
	/**
	 * Puts a value. A new key is appended at the end of the order.
	 * 
	 * @param pKey the key
	 * @param pValue the value
	 * @return the previous value or <code>null</code>
	 */
	@Override
	public synchronized V put(K pKey, V pValue)
	{
		// Field initializers run after the Hashtable constructor, so a put reached from there
		// would still find order as null.
		if (order == null)
		{
			order = new ArrayList<K>();
		}
		
		// A key that is already present keeps its place. After putting a, b and then a again, the
		// order stays a, b while a's value changes.
		if (!super.containsKey(pKey))
		{
			order.add(pKey);
		}
		
		return super.put(pKey, pValue);
	}
	
	/**
	 * Removes a key.
	 * 
	 * @param pKey the key
	 * @return the removed value or <code>null</code>
	 */
	@Override
	public synchronized V remove(Object pKey)
	{
		if (super.containsKey(pKey))
		{
			// The key is taken out of the list only if the table holds it. List.remove scans the
			// whole list, so a removal takes time in proportion to the table's size.
			order.remove(pKey);
		}
		
		return super.remove(pKey);
	}
	
	/**
	 * Removes all keys.
	 */
	@Override
	public synchronized void clear()
	{
		super.clear();
		
		if (order != null)
		{
			order.clear();
		}
	}
	
	/**
	 * Gets the keys in insertion order.
	 * 
	 * @return the keys
	 */
	@Override
	public synchronized Enumeration<K> keys()
	{
		// The enumeration works on a copy, so later puts or removes do not disturb a caller that
		// is still reading it.
		return Collections.enumeration(new ArrayList<K>(order));
	}
	
	/**
	 * Gets the values in key order.
	 * 
	 * @return the values
	 */
	@Override
	public synchronized Enumeration<V> elements()
	{
		// Values come from values(), so they follow key order, not Hashtable's bucket order.
		return Collections.enumeration(values());
	}
	
	/**
	 * Gets a snapshot of the keys in insertion order.
	 * 
	 * @return the keys
	 */
	@Override
	public synchronized Set<K> keySet()
	{
		// Unlike Hashtable's keySet, this set is a read-only copy, so removing through it is not
		// possible, and later changes to the table do not show in it.
		return Collections.unmodifiableSet(new LinkedHashSet<K>(order));
	}
	
	/**
	 * Gets a snapshot of the values in key order.
	 * 
	 * @return the values
	 */
	@Override
	public synchronized Collection<V> values()
	{
		List<V> list = new ArrayList<V>(order.size());
		
		for (K key : order)
		{
			// super.get is used so that each value is read straight from the table for its key.
			list.add(super.get(key));
		}
		
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * Gets a snapshot of the entries in key order.
	 * 
	 * @return the entries
	 */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet()
	{
		Set<Map.Entry<K, V>> set = new LinkedHashSet<Map.Entry<K, V>>();
		
		for (K key : order)
		{
			// The entries are immutable copies, so setValue cannot write back into the table.
			set.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, super.get(key)));
		}
		
		return Collections.unmodifiableSet(set);
	}
	
	/**
	 * Creates a copy with the same order.
	 * 
	 * @return the copy
	 */
	@Override
	public synchronized Object clone()
	{
		// The copy is rebuilt with put in the old key order. The value objects themselves are
		// shared, not copied.
		OrderedHashtable<K, V> copy = new OrderedHashtable<K, V>();
		
		for (K key : order)
		{
			copy.put(key, super.get(key));
		}
		
		return copy;
	}
	
}	// OrderedHashtable
