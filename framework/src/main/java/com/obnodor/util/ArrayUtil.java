package com.obnodor.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * An {@link ArrayList} with some more list operations, and static helpers for arrays: every array
 * operation returns a new array and leaves the given one unchanged.
 * 
 * @param <E> the element type
 */
public class ArrayUtil<E> extends ArrayList<E>
{
	/**
	 * Creates an empty list.
	 */
	public ArrayUtil()
	{
		super();
	}
	
	/**
	 * Creates an empty list with an initial capacity.
	 * 
	 * @param pCapacity the initial capacity
	 */
	public ArrayUtil(int pCapacity)
	{
		super(pCapacity);
	}
	
	/**
	 * Creates a list with the elements of a collection.
	 * 
	 * @param pCollection the elements, or <code>null</code>
	 */
	public ArrayUtil(Collection<? extends E> pCollection)
	{
		super();
		
		if (pCollection != null)
		{
			addAll(pCollection);
		}
	}
	
	/**
	 * Creates a list with the elements of an array.
	 * 
	 * @param pArray the elements, or <code>null</code>
	 */
	public ArrayUtil(E[] pArray)
	{
		super(pArray == null ? 10 : pArray.length);
		
		addAll(pArray);
	}
	
	/**
	 * Adds all elements of an array.
	 * 
	 * @param pArray the elements, or <code>null</code>
	 * @return <code>true</code> if the list changed
	 */
	public boolean addAll(E[] pArray)
	{
		if (pArray == null || pArray.length == 0)
		{
			return false;
		}
		
		ensureCapacity(size() + pArray.length);
		
		for (E element : pArray)
		{
			add(element);
		}
		
		return true;
	}
	
	/**
	 * Removes every occurrence of the elements of an array.
	 * 
	 * @param pArray the elements, or <code>null</code>
	 * @return <code>true</code> if the list changed
	 */
	public boolean removeAll(E[] pArray)
	{
		if (pArray == null || pArray.length == 0)
		{
			return false;
		}
		
		return removeAll(Arrays.asList(pArray));
	}
	
	/**
	 * Adds all elements of an array that are not yet in the list.
	 * 
	 * @param pArray the elements, or <code>null</code>
	 */
	public void merge(E[] pArray)
	{
		if (pArray != null)
		{
			for (E element : pArray)
			{
				if (!contains(element))
				{
					add(element);
				}
			}
		}
	}
	
	/**
	 * Gets the first element.
	 * 
	 * @return the first element or <code>null</code> if the list is empty
	 */
	public E first()
	{
		return isEmpty() ? null : get(0);
	}
	
	/**
	 * Gets the last element.
	 * 
	 * @return the last element or <code>null</code> if the list is empty
	 */
	public E last()
	{
		return isEmpty() ? null : get(size() - 1);
	}
	
	/**
	 * Gets the index of an element; like {@link #indexOf(Object, int)} the list's element decides
	 * equality.
	 * 
	 * @param pObject the element
	 * @return the index or -1
	 */
	@Override
	public int indexOf(Object pObject)
	{
		return indexOf(pObject, 0);
	}
	
	/**
	 * Gets the index of an element, starting at a position.
	 * 
	 * @param pObject the element
	 * @param pStartIndex the first position to check
	 * @return the index or -1
	 */
	public int indexOf(Object pObject, int pStartIndex)
	{
		for (int i = Math.max(0, pStartIndex), cnt = size(); i < cnt; i++)
		{
			if (Objects.equals(get(i), pObject))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets the last index of an element, searching backwards from a position.
	 * 
	 * @param pObject the element
	 * @param pStartIndex the first position to check
	 * @return the index or -1
	 */
	public int lastIndexOf(Object pObject, int pStartIndex)
	{
		for (int i = Math.min(pStartIndex, size() - 1); i >= 0; i--)
		{
			if (Objects.equals(get(i), pObject))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets the index of the element that is the same instance.
	 * 
	 * @param pObject the instance
	 * @return the index or -1
	 */
	public int indexOfReference(Object pObject)
	{
		for (int i = 0, cnt = size(); i < cnt; i++)
		{
			if (get(i) == pObject)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets whether the list contains the instance.
	 * 
	 * @param pObject the instance
	 * @return <code>true</code> if the same instance is in the list
	 */
	public boolean containsReference(Object pObject)
	{
		return indexOfReference(pObject) >= 0;
	}
	
	/**
	 * Removes the elements from pFromIndex (inclusive) to pToIndex (exclusive).
	 * 
	 * @param pFromIndex the first index
	 * @param pToIndex the index after the last removed element
	 */
	@Override
	public void removeRange(int pFromIndex, int pToIndex)
	{
		super.removeRange(pFromIndex, pToIndex);
	}
	
	/**
	 * Gets a part of the list as array whose component type is the common class of the elements.
	 * 
	 * @param pStartIndex the first index
	 * @param pLength the number of elements
	 * @return the array
	 */
	public Object[] toArray(int pStartIndex, int pLength)
	{
		Class<?> clazz = null;
		
		for (int i = pStartIndex; i < pStartIndex + pLength; i++)
		{
			E element = get(i);
			
			if (element != null)
			{
				clazz = clazz == null ? element.getClass() : commonClass(clazz, element.getClass());
			}
		}
		
		Object[] result = (Object[])Array.newInstance(clazz == null ? Object.class : clazz, pLength);
		
		for (int i = 0; i < pLength; i++)
		{
			result[i] = get(pStartIndex + i);
		}
		
		return result;
	}
	
	/**
	 * Creates a shallow copy.
	 * 
	 * @return the copy
	 */
	@Override
	public ArrayUtil<E> clone()
	{
		return new ArrayUtil<E>(this);
	}
	
	//****************************************************************
	// Static array helpers
	//****************************************************************
	
	/**
	 * Adds an element at the end of an array.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the element
	 * @param pType none: the empty array of the caller's element type that the compiler hands in, whose type a new array
	 *              gets when <code>pArray</code> is <code>null</code>
	 * @return a new array with the element
	 */
	@SafeVarargs
	public static <T> T[] add(T[] pArray, T pElement, T... pType)
	{
		return add(pArray == null ? pType : pArray, pArray == null ? 0 : pArray.length, pElement);
	}
	
	/**
	 * Adds a value at the end of an int array.
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pValue the value
	 * @return a new array with the value at the end
	 */
	public static int[] add(int[] pArray, int pValue)
	{
		if (pArray == null)
		{
			return new int[] {pValue};
		}
		
		int[] result = java.util.Arrays.copyOf(pArray, pArray.length + 1);
		result[pArray.length] = pValue;
		
		return result;
	}
	
	/**
	 * Inserts an element into an array.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pIndex the position
	 * @param pElement the element
	 * @return a new array with the element
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] add(T[] pArray, int pIndex, T pElement)
	{
		T[] result;
		
		if (pArray == null)
		{
			result = (T[])Array.newInstance(pElement == null ? Object.class : pElement.getClass(), 1);
			result[0] = pElement;
			
			return result;
		}
		
		result = (T[])Array.newInstance(pArray.getClass().getComponentType(), pArray.length + 1);
		
		System.arraycopy(pArray, 0, result, 0, pIndex);
		result[pIndex] = pElement;
		System.arraycopy(pArray, pIndex, result, pIndex + 1, pArray.length - pIndex);
		
		return result;
	}
	
	/**
	 * Concatenates two arrays.
	 * 
	 * @param <T> the element type
	 * @param pArray the first array, or <code>null</code>
	 * @param pElements the second array, or <code>null</code>
	 * @return a new array with the elements of both, or one of the arrays if the other is <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] addAll(T[] pArray, T[] pElements)
	{
		if (pArray == null)
		{
			return pElements;
		}
		
		if (pElements == null)
		{
			return pArray;
		}
		
		T[] result = (T[])Array.newInstance(pArray.getClass().getComponentType(), pArray.length + pElements.length);
		
		System.arraycopy(pArray, 0, result, 0, pArray.length);
		System.arraycopy(pElements, 0, result, pArray.length, pElements.length);
		
		return result;
	}
	
	/**
	 * Gets the index of an element (equals).
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the element
	 * @return the index or -1
	 */
	public static int indexOf(Object[] pArray, Object pElement)
	{
		if (pArray != null)
		{
			for (int i = 0; i < pArray.length; i++)
			{
				if (Objects.equals(pArray[i], pElement))
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets the index of the same instance.
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the instance
	 * @return the index or -1
	 */
	public static int indexOfReference(Object[] pArray, Object pElement)
	{
		if (pArray != null)
		{
			for (int i = 0; i < pArray.length; i++)
			{
				if (pArray[i] == pElement)
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets whether an array contains an element (equals).
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the element
	 * @return <code>true</code> if found
	 */
	public static boolean contains(Object[] pArray, Object pElement)
	{
		return indexOf(pArray, pElement) >= 0;
	}
	
	/**
	 * Gets whether an array contains the instance.
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the instance
	 * @return <code>true</code> if found
	 */
	public static boolean containsReference(Object[] pArray, Object pElement)
	{
		return indexOfReference(pArray, pElement) >= 0;
	}
	
	/**
	 * Gets whether an array contains all given elements.
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pElements the elements, or <code>null</code>
	 * @return <code>true</code> if all elements are found (also if pElements is <code>null</code> or empty)
	 */
	public static boolean containsAll(Object[] pArray, Object[] pElements)
	{
		if (pElements == null)
		{
			return true;
		}
		
		for (Object element : pElements)
		{
			if (!contains(pArray, element))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Removes the first occurrence of an element.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the element
	 * @return a new array without the element, or the array if the element isn't found
	 */
	public static <T> T[] remove(T[] pArray, Object pElement)
	{
		int iIndex = indexOf(pArray, pElement);
		
		if (iIndex < 0)
		{
			return pArray;
		}
		
		return remove(pArray, iIndex);
	}
	
	/**
	 * Removes the element at a position.
	 * 
	 * @param <T> the element type
	 * @param pArray the array
	 * @param pIndex the position
	 * @return a new array without the element
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] remove(T[] pArray, int pIndex)
	{
		if (pArray == null)
		{
			return null;
		}
		
		T[] result = (T[])Array.newInstance(pArray.getClass().getComponentType(), pArray.length - 1);
		
		System.arraycopy(pArray, 0, result, 0, pIndex);
		System.arraycopy(pArray, pIndex + 1, result, pIndex, pArray.length - pIndex - 1);
		
		return result;
	}
	
	/**
	 * Removes the first occurrence of the instance.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pElement the instance
	 * @return a new array without the instance, or the array if it isn't found
	 */
	public static <T> T[] removeReference(T[] pArray, Object pElement)
	{
		int iIndex = indexOfReference(pArray, pElement);
		
		if (iIndex < 0)
		{
			return pArray;
		}
		
		return remove(pArray, iIndex);
	}
	
	/**
	 * Removes all occurrences of the given elements.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pElements the elements to remove, or <code>null</code>
	 * @return a new array without the elements
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeAll(T[] pArray, Object[] pElements)
	{
		if (pArray == null || pElements == null)
		{
			return pArray;
		}
		
		ArrayList<T> list = new ArrayList<T>(pArray.length);
		
		for (T element : pArray)
		{
			if (!contains(pElements, element))
			{
				list.add(element);
			}
		}
		
		return list.toArray((T[])Array.newInstance(pArray.getClass().getComponentType(), list.size()));
	}
	
	/**
	 * Gets the elements that are in both arrays, in the order of the first.
	 * 
	 * @param <T> the element type
	 * @param pArray the first array, or <code>null</code>
	 * @param pOther the second array, or <code>null</code>
	 * @return a new array with the common elements, or <code>null</code> if one array is <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] intersect(T[] pArray, Object[] pOther)
	{
		if (pArray == null || pOther == null)
		{
			return null;
		}
		
		ArrayList<T> list = new ArrayList<T>();
		
		for (T element : pArray)
		{
			if (contains(pOther, element) && !list.contains(element))
			{
				list.add(element);
			}
		}
		
		return list.toArray((T[])Array.newInstance(pArray.getClass().getComponentType(), list.size()));
	}
	
	/**
	 * Gets the elements of the first array followed by the elements of the second that are not in the first.
	 * 
	 * @param <T> the element type
	 * @param pArray the first array, or <code>null</code>
	 * @param pOther the second array, or <code>null</code>
	 * @return the merged array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] merge(T[] pArray, T[] pOther)
	{
		if (pArray == null)
		{
			return pOther;
		}
		
		if (pOther == null)
		{
			return pArray;
		}
		
		ArrayList<T> list = new ArrayList<T>(pArray.length + pOther.length);
		
		for (T element : pArray)
		{
			list.add(element);
		}
		
		for (T element : pOther)
		{
			if (!list.contains(element))
			{
				list.add(element);
			}
		}
		
		return list.toArray((T[])Array.newInstance(pArray.getClass().getComponentType(), list.size()));
	}
	
	/**
	 * Cuts an array to a length.
	 * 
	 * @param <T> the element type
	 * @param pArray the array, or <code>null</code>
	 * @param pLength the maximum length
	 * @return a new array with at most pLength elements, or the array if it is not longer
	 */
	public static <T> T[] truncate(T[] pArray, int pLength)
	{
		if (pArray == null || pArray.length <= pLength)
		{
			return pArray;
		}
		
		return java.util.Arrays.copyOf(pArray, Math.max(0, pLength));
	}
	
	/**
	 * Cuts an int array to a length.
	 * 
	 * @param pArray the array, or <code>null</code>
	 * @param pLength the maximum length
	 * @return a new array with at most pLength elements, or the array if it is not longer
	 */
	public static int[] truncate(int[] pArray, int pLength)
	{
		if (pArray == null || pArray.length <= pLength)
		{
			return pArray;
		}
		
		return java.util.Arrays.copyOf(pArray, Math.max(0, pLength));
	}
	
	/**
	 * Gets the most specific common class of two classes.
	 * 
	 * @param pFirst the first class
	 * @param pSecond the second class
	 * @return the common class
	 */
	private static Class<?> commonClass(Class<?> pFirst, Class<?> pSecond)
	{
		Class<?> clazz = pFirst;
		
		while (!clazz.isAssignableFrom(pSecond))
		{
			clazz = clazz.getSuperclass();
		}
		
		return clazz;
	}
	
}	// ArrayUtil
