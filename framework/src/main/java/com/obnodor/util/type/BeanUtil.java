/*
 * Collects one named property from every element of an array, a collection or a single object.
 * toList walks the input and calls getProperty for each element, and toArray copies that list into
 * a caller-supplied or new array. getProperty tries, in order, a map lookup by key, a public
 * getter with a get or is prefix, and then a declared field up the class chain.
 */
package com.obnodor.util.type;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads a property of all objects of an array or collection. A property is read from a map by key, by its
 * getter (<code>getName</code>, <code>isName</code>) or from a field.
 */
public final class BeanUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private BeanUtil()
	{
	}
	
	/**
	 * Copies a property of all objects into an array.
	 * 
	 * @param pObjects an array or collection of objects
	 * @param pTarget the target array; a new one of the same component type is created if it is too small
	 * @param pPropertyName the property name
	 * @return the array with the property values
	 */
	public static Object[] toArray(Object pObjects, Object[] pTarget, String pPropertyName)
	{
		List<Object> list = toList(pObjects, pPropertyName);
		
		Object[] result = pTarget;
		
		// Without a target, the result is a plain Object array sized to the list.
		if (result == null)
		{
			result = new Object[list.size()];
		}
		else if (result.length < list.size())
		{
			// A target that is too small is replaced by a new array of the same component type, so
			// a String[] target still yields a String[]. A larger target keeps its extra slots
			// unchanged.
			result = (Object[])Array.newInstance(pTarget.getClass().getComponentType(), list.size());
		}
		
		for (int i = 0; i < list.size(); i++)
		{
			result[i] = list.get(i);
		}
		
		return result;
	}
	
	/**
	 * Gets a property of all objects as list.
	 * 
	 * @param <T> the property type
	 * @param pObjects an array or collection of objects
	 * @param pPropertyName the property name
	 * @return the property values (empty for <code>null</code>)
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(Object pObjects, String pPropertyName)
	{
		List<T> list = new ArrayList<T>();
		
		if (pObjects == null)
		{
			return list;
		}
		
		// Arrays of primitives also take this branch; Array.get boxes each element before the
		// property is read from it.
		if (pObjects.getClass().isArray())
		{
			for (int i = 0, len = Array.getLength(pObjects); i < len; i++)
			{
				list.add((T)getProperty(Array.get(pObjects, i), pPropertyName));
			}
		}
		else if (pObjects instanceof Collection<?>)
		{
			for (Object object : (Collection<?>)pObjects)
			{
				list.add((T)getProperty(object, pPropertyName));
			}
		}
		else
		{
			list.add((T)getProperty(pObjects, pPropertyName));
		}
		
		return list;
	}
	
	/**
	 * Reads a property.
	 * 
	 * @param pObject the object
	 * @param pPropertyName the property name
	 * @return the value, <code>null</code> for a <code>null</code> object
	 */
	private static Object getProperty(Object pObject, String pPropertyName)
	{
		if (pObject == null)
		{
			return null;
		}
		
		if (pObject instanceof Map<?, ?>)
		{
			// For maps the name is only a key, so a missing key gives null instead of an
			// exception.
			return ((Map<?, ?>)pObject).get(pPropertyName);
		}
		
		String sCap = StringUtil.firstCharUpper(pPropertyName);
		
		for (String sPrefix : new String[] {"get", "is"})
		{
			try
			{
				// getMethod finds only public methods, inherited ones included. A missing getter
				// falls through to the next prefix and then to the fields.
				Method method = pObject.getClass().getMethod(sPrefix + sCap);
				method.setAccessible(true);
				
				return method.invoke(pObject);
			}
			catch (NoSuchMethodException nsme)
			{
				// try next
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Can't read " + pPropertyName + " of " + pObject.getClass().getName(), e);
			}
		}
		
		Class<?> clazz = pObject.getClass();
		
		while (clazz != null)
		{
			try
			{
				// getDeclaredField sees private fields but only those of one class, so the loop
				// walks up the superclasses until the parent of Object is null.
				Field field = clazz.getDeclaredField(pPropertyName);
				field.setAccessible(true);
				
				return field.get(pObject);
			}
			catch (NoSuchFieldException nsfe)
			{
				clazz = clazz.getSuperclass();
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Can't read " + pPropertyName + " of " + pObject.getClass().getName(), e);
			}
		}
		
		throw new IllegalArgumentException("Property " + pPropertyName + " not found in " + pObject.getClass().getName());
	}
	
}	// BeanUtil
