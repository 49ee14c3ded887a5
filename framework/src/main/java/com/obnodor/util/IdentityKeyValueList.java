/*
 * Passes an IdentityHashMap to KeyValueList as its backing map.
 */
package com.obnodor.util;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * A map from a key to a list of values, where keys are compared by identity.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class IdentityKeyValueList<K, V> extends KeyValueList<K, V>
{
	/**
	 * Creates an empty list.
	 */
	public IdentityKeyValueList()
	{
		// IdentityHashMap compares keys with ==, so two equal but distinct key objects stay
		// separate entries in this map.
		super(new IdentityHashMap<K, List<V>>());
	}
	
}	// IdentityKeyValueList
