package com.obnodor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Tests the array helpers that column name handling relies on: the given array stays unchanged and the
 * result keeps the component type.
 */
public class ArrayUtilTest
{
	/**
	 * Add, remove, index and set operations on arrays.
	 */
	@Test
	public void testStaticArrayOperations()
	{
		String[] columns = {"ID", "NAME"};
		
		String[] added = ArrayUtil.add(columns, "CITY");
		assertArrayEquals(new String[] {"ID", "NAME", "CITY"}, added);
		assertEquals(2, columns.length);
		assertEquals(String[].class, added.getClass());
		
		assertArrayEquals(new String[] {"NAME"}, ArrayUtil.remove(columns, "ID"));
		assertArrayEquals(new String[] {"ID"}, ArrayUtil.remove(columns, 1));
		assertSame(columns, ArrayUtil.remove(columns, "MISSING"));
		assertArrayEquals(new String[] {"ID", "CITY"}, ArrayUtil.removeAll(added, new String[] {"NAME"}));
		
		assertEquals(1, ArrayUtil.indexOf(added, "NAME"));
		assertEquals(-1, ArrayUtil.indexOf(null, "NAME"));
		assertTrue(ArrayUtil.containsAll(added, columns));
		assertFalse(ArrayUtil.containsAll(columns, added));
		assertArrayEquals(new String[] {"NAME"}, ArrayUtil.intersect(columns, new String[] {"NAME", "X"}));
		assertArrayEquals(new String[] {"ID", "NAME", "CITY"}, ArrayUtil.merge(columns, added));
		assertArrayEquals(new String[] {"ID"}, ArrayUtil.truncate(columns, 1));
		
		String[] none = null;
		assertArrayEquals(new String[] {"X"}, ArrayUtil.add(none, "X"));
		
		// a null array takes the caller's element type, not the first element's class
		Number[] numbers = null;
		numbers = ArrayUtil.add(numbers, Integer.valueOf(1));
		assertArrayEquals(new Number[] {1, 2.5}, ArrayUtil.add(numbers, Double.valueOf(2.5)));
		none = ArrayUtil.add(none, (String)null);
		assertArrayEquals(new String[] {null}, none);
	}
	
	/**
	 * The list keeps the order and knows references.
	 */
	@Test
	public void testList()
	{
		ArrayUtil<String> list = new ArrayUtil<String>(new String[] {"a", "b"});
		list.merge(new String[] {"b", "c"});
		
		assertEquals(3, list.size());
		assertEquals("a", list.first());
		assertEquals("c", list.last());
		assertArrayEquals(new String[] {"b", "c"}, list.toArray(1, 2));
		
		String sRef = new String("a");
		assertTrue(list.contains(sRef));
		assertFalse(list.containsReference(sRef));
	}
	
}	// ArrayUtilTest
