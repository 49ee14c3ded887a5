/*
 * Finds methods, constructors and fields at run time from a name and the actual argument values
 * rather than declared types, and then calls or reads them. call and construct both use
 * isApplicable to match arguments against parameter types: primitive types are compared through
 * getAutoboxClass, and null fits any reference type. findMethod tries public methods first, then
 * declared ones up the superclass chain, making each accessible. When access is refused, it falls
 * back to findPublicMethod. Exceptions thrown by the invoked code pass through unwrap, so callers
 * see the original exception instead of InvocationTargetException.
 */
package com.obnodor.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers: calls methods and constructors by name with matching arguments and reads fields,
 * also non public ones.
 */
public final class Reflective
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private Reflective()
	{
	}
	
	/**
	 * Calls a method. If the object is a {@link Class}, a static method of that class is preferred.
	 * 
	 * @param pObject the object or class
	 * @param pMethodName the method name
	 * @param pParameter the parameters
	 * @return the result of the method
	 * @throws Exception if the method doesn't exist or throws an exception
	 */
	public static Object call(Object pObject, String pMethodName, Object... pParameter) throws Exception
	{
		// A bare null passed as the varargs array is treated as one null argument, so call(o, "m",
		// null) can find a one-parameter method that takes a reference type.
		Object[] params = pParameter == null ? new Object[] {null} : pParameter;
		
		Method method = null;
		Object target = pObject;
		
		// For a Class, static methods of that class are tried first and invoked with a null
		// target. Only if none fits does the Class object itself become the receiver, so
		// call(String.class, "getName") reaches Class.getName.
		if (pObject instanceof Class<?>)
		{
			method = findMethod((Class<?>)pObject, pMethodName, params, true);
			
			if (method != null)
			{
				target = null;
			}
		}
		
		if (method == null)
		{
			// pObject must not be null here, because getClass() on null throws
			// NullPointerException.
			method = findMethod(pObject.getClass(), pMethodName, params, false);
		}
		
		if (method == null)
		{
			throw new NoSuchMethodException(pMethodName + " with " + params.length + " parameter(s) in " 
					                        + (pObject instanceof Class<?> ? ((Class<?>)pObject).getName() : pObject.getClass().getName()));
		}
		
		try
		{
			return method.invoke(target, params);
		}
		catch (InvocationTargetException ite)
		{
			// unwrap either returns the cause to be thrown here or throws an Error itself.
			throw unwrap(ite);
		}
	}
	
	/**
	 * Creates an instance of a class, loaded with the default class loader.
	 * 
	 * @param pClassName the class name
	 * @param pParameter the constructor parameters
	 * @return the instance
	 * @throws Exception if the class or constructor doesn't exist or the constructor fails
	 */
	public static Object construct(String pClassName, Object... pParameter) throws Exception
	{
		// The loader from ResourceUtil goes on to the next overload unchanged, and that overload
		// uses Reflective's own loader if it is null.
		ClassLoader loader = com.obnodor.util.type.ResourceUtil.getResourceClassLoader(null);
		
		return construct(loader, pClassName, pParameter);
	}
	
	/**
	 * Creates an instance of a class.
	 * 
	 * @param pLoader the class loader, or <code>null</code> for the default
	 * @param pClassName the class name
	 * @param pParameter the constructor parameters
	 * @return the instance
	 * @throws Exception if the class or constructor doesn't exist or the constructor fails
	 */
	public static Object construct(ClassLoader pLoader, String pClassName, Object... pParameter) throws Exception
	{
		// initialize is true, so the class's static initializers run if it is not yet initialized.
		Class<?> clazz = Class.forName(pClassName, true, pLoader != null ? pLoader : Reflective.class.getClassLoader());
		
		return construct(clazz, pParameter);
	}
	
	/**
	 * Creates an instance of a class.
	 * 
	 * @param pClass the class
	 * @param pParameter the constructor parameters
	 * @return the instance
	 * @throws Exception if the constructor doesn't exist or fails
	 */
	public static Object construct(Class<?> pClass, Object... pParameter) throws Exception
	{
		Object[] params = pParameter == null ? new Object[] {null} : pParameter;
		
		// Declared constructors include non-public ones. The first applicable one in the returned
		// order is used, and overloads that all fit are not ranked.
		for (Constructor<?> ctor : pClass.getDeclaredConstructors())
		{
			if (isApplicable(ctor.getParameterTypes(), params))
			{
				// Made accessible so that private and package constructors can also be called.
				ctor.setAccessible(true);
				
				try
				{
					return ctor.newInstance(params);
				}
				catch (InvocationTargetException ite)
				{
					throw unwrap(ite);
				}
			}
		}
		
		throw new NoSuchMethodException("Constructor with " + params.length + " parameter(s) in " + pClass.getName());
	}
	
	/**
	 * Gets a method by name and parameter types, also a non public one of a super class.
	 * 
	 * @param pClass the class
	 * @param pMethodName the method name
	 * @param pParameterTypes the parameter types
	 * @return the accessible method
	 * @throws NoSuchMethodException if the method doesn't exist
	 */
	public static Method getMethod(Class<?> pClass, String pMethodName, Class<?>... pParameterTypes) throws NoSuchMethodException
	{
		Class<?> clazz = pClass;
		
		while (clazz != null)
		{
			try
			{
				// getDeclaredMethod needs exact parameter types and does no boxing, so
				// Integer.class does not find a method that takes int.
				Method method = clazz.getDeclaredMethod(pMethodName, pParameterTypes);
				method.setAccessible(true);
				
				return method;
			}
			catch (NoSuchMethodException nsme)
			{
				// The search climbs to the superclass after Object, which is null, and then the
				// loop ends.
				clazz = clazz.getSuperclass();
			}
		}
		
		// The last lookup also finds public methods inherited from interfaces, which the
		// superclass walk skips. If it fails too, its NoSuchMethodException reaches the caller.
		return pClass.getMethod(pMethodName, pParameterTypes);
	}
	
	/**
	 * Gets the public methods without parameters that return a type.
	 * 
	 * @param pClass the class
	 * @param pReturnType the return type
	 * @param pAssignable <code>true</code> to include methods whose return type is a sub type
	 * @return the methods
	 */
	public static Method[] getMethodsByReturnValue(Class<?> pClass, Class<?> pReturnType, boolean pAssignable)
	{
		List<Method> list = new ArrayList<Method>();
		
		for (Method method : pClass.getMethods())
		{
			// Methods declared by Object, such as getClass and hashCode, are left out even though
			// they take no parameters.
			if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class)
			{
				Class<?> clazz = method.getReturnType();
				
				// Without pAssignable the return type must be the same class. With a return type
				// of Number, a method returning Integer is included only when pAssignable is true,
				// and one returning int never is, because isAssignableFrom does not box.
				if (clazz == pReturnType || (pAssignable && pReturnType.isAssignableFrom(clazz)))
				{
					list.add(method);
				}
			}
		}
		
		return list.toArray(new Method[list.size()]);
	}
	
	/**
	 * Gets the wrapper class of a primitive class.
	 * 
	 * @param pClass the class
	 * @return the wrapper class, or the class if it is not primitive
	 */
	public static Class<?> getAutoboxClass(Class<?> pClass)
	{
		// null and reference classes come back unchanged, so callers can pass any type.
		if (pClass == null || !pClass.isPrimitive())
		{
			return pClass;
		}
		
		if (pClass == int.class)
		{
			return Integer.class;
		}
		else if (pClass == long.class)
		{
			return Long.class;
		}
		else if (pClass == boolean.class)
		{
			return Boolean.class;
		}
		else if (pClass == double.class)
		{
			return Double.class;
		}
		else if (pClass == float.class)
		{
			return Float.class;
		}
		else if (pClass == short.class)
		{
			return Short.class;
		}
		else if (pClass == byte.class)
		{
			return Byte.class;
		}
		else if (pClass == char.class)
		{
			return Character.class;
		}
		
		// Of the primitive classes only void.class reaches this point, and it maps to Void.class.
		return Void.class;
	}
	
	/**
	 * Gets the value of a field, also a non public one of a super class.
	 * 
	 * @param pObject the object, or the class for a static field
	 * @param pFieldName the field name
	 * @return the value
	 * @throws Exception if the field doesn't exist or isn't accessible
	 */
	public static Object getValue(Object pObject, String pFieldName) throws Exception
	{
		Class<?> clazz = pObject instanceof Class<?> ? (Class<?>)pObject : pObject.getClass();
		
		while (clazz != null)
		{
			try
			{
				Field field = clazz.getDeclaredField(pFieldName);
				
				// The first field found while walking upward wins, so a subclass field hides a
				// superclass field with the same name. Static fields are read with a null
				// receiver.
				return getValue(Modifier.isStatic(field.getModifiers()) ? null : pObject, field);
			}
			catch (NoSuchFieldException nsfe)
			{
				clazz = clazz.getSuperclass();
			}
		}
		
		throw new NoSuchFieldException(pFieldName);
	}
	
	/**
	 * Gets the value of a field.
	 * 
	 * @param pObject the object, <code>null</code> for a static field
	 * @param pField the field
	 * @return the value
	 * @throws Exception if the field isn't accessible
	 */
	public static Object getValue(Object pObject, Field pField) throws Exception
	{
		// Made accessible so that private fields of any class in the hierarchy can be read.
		pField.setAccessible(true);
		
		return pField.get(Modifier.isStatic(pField.getModifiers()) ? null : pObject);
	}
	
	/**
	 * Searches a method with matching parameters.
	 * 
	 * @param pClass the class
	 * @param pMethodName the name
	 * @param pParameter the parameters
	 * @param pStatic <code>true</code> for static methods only
	 * @return the accessible method or <code>null</code>
	 */
	private static Method findMethod(Class<?> pClass, String pMethodName, Object[] pParameter, boolean pStatic)
	{
		// getMethods returns public methods, inherited and interface ones included, in no
		// particular order, so the first applicable overload is the one taken.
		for (Method method : pClass.getMethods())
		{
			if (method.getName().equals(pMethodName) 
				&& (!pStatic || Modifier.isStatic(method.getModifiers()))
				&& isApplicable(method.getParameterTypes(), pParameter))
			{
				try
				{
					// setAccessible can throw a RuntimeException when access is refused. The same
					// signature is then looked up on a public class or interface of the hierarchy.
					// If none is found, the search moves on to the next method.
					method.setAccessible(true);
					
					return method;
				}
				catch (RuntimeException re)
				{
					Method pubMethod = findPublicMethod(pClass, method);
					
					if (pubMethod != null)
					{
						return pubMethod;
					}
				}
			}
		}
		
		// The second pass covers non-public methods declared in the class and its superclasses.
		// Interfaces are not walked here.
		Class<?> clazz = pClass;
		
		while (clazz != null)
		{
			for (Method method : clazz.getDeclaredMethods())
			{
				if (method.getName().equals(pMethodName) 
					&& (!pStatic || Modifier.isStatic(method.getModifiers()))
					&& isApplicable(method.getParameterTypes(), pParameter))
				{
					try
					{
						method.setAccessible(true);
						
						return method;
					}
					catch (RuntimeException re)
					{
						// not accessible, search on
					}
				}
			}
			
			clazz = clazz.getSuperclass();
		}
		
		return null;
	}
	
	/**
	 * Searches the declaration of a method in a public class or interface of the hierarchy.
	 * 
	 * @param pClass the class
	 * @param pMethod the method
	 * @return the public declaration or <code>null</code>
	 */
	private static Method findPublicMethod(Class<?> pClass, Method pMethod)
	{
		// The recursion stops above the top of the hierarchy. It tries the class itself if it is
		// public, then its interfaces depth first, then the superclass.
		if (pClass == null)
		{
			return null;
		}
		
		if (Modifier.isPublic(pClass.getModifiers()))
		{
			try
			{
				return pClass.getMethod(pMethod.getName(), pMethod.getParameterTypes());
			}
			catch (NoSuchMethodException nsme)
			{
				// not available, search on
			}
		}
		
		for (Class<?> intf : pClass.getInterfaces())
		{
			Method method = findPublicMethod(intf, pMethod);
			
			if (method != null)
			{
				return method;
			}
		}
		
		return findPublicMethod(pClass.getSuperclass(), pMethod);
	}
	
	/**
	 * Gets whether parameters fit to parameter types.
	 * 
	 * @param pTypes the types
	 * @param pParameter the parameters
	 * @return <code>true</code> if applicable
	 */
	private static boolean isApplicable(Class<?>[] pTypes, Object[] pParameter)
	{
		// The argument count must match exactly, and varargs are not spread, so a String...
		// parameter needs one String[] argument.
		if (pTypes.length != pParameter.length)
		{
			return false;
		}
		
		for (int i = 0; i < pTypes.length; i++)
		{
			if (pParameter[i] == null)
			{
				// null cannot be passed to a primitive parameter, so such a method is rejected.
				if (pTypes[i].isPrimitive())
				{
					return false;
				}
			}
			else if (!getAutoboxClass(pTypes[i]).isInstance(pParameter[i]))
			{
				// Matching goes through the wrapper class with no widening. An Integer 5 fits an
				// int parameter because getAutoboxClass(int) is Integer, but it does not fit a
				// long parameter, because Long.isInstance(5) is false.
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Gets the exception thrown by an invoked method.
	 * 
	 * @param pException the invocation exception
	 * @return the cause as exception
	 */
	private static Exception unwrap(InvocationTargetException pException)
	{
		Throwable th = pException.getCause();
		
		// An Exception cause is returned to be thrown, an Error is thrown at once, and any other
		// Throwable, or a missing cause, leaves the InvocationTargetException itself.
		if (th instanceof Exception)
		{
			return (Exception)th;
		}
		else if (th instanceof Error)
		{
			throw (Error)th;
		}
		
		return pException;
	}
	
}	// Reflective
