/*
 * Gives parameters that accept several classes a way to turn a comma-separated class list into
 * loaded classes, plus assignability checks in both directions. Class names may write nested
 * classes with dots; the loader retries, replacing dots with '$' from the right.
 */
package com.obnodor.visionx.action;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.model.datatype.IDataType;

/**
 * The {@link AbstractClassListParameter} is a parameter that accepts values of several classes
 * (column <code>PARAMCLASS_n</code>, comma separated class names; the first one is the main class).
 */
public abstract class AbstractClassListParameter extends AbstractParameter
{
	/**
	 * Gets the classes of a comma separated list of class names.
	 * 
	 * @param pClassNames the class names
	 * @param pClassLoader the class loader for the classes
	 * @return the classes, in the order of the list
	 * @throws IllegalArgumentException if a class is unknown
	 */
	protected List<Class<?>> getClassesList(String pClassNames, ClassLoader pClassLoader)
	{
		List<Class<?>> liClasses = new ArrayList<Class<?>>();
		
		// A null list yields an empty list, so the checks below return false for it.
		if (pClassNames == null)
		{
			return liClasses;
		}
		
		// Blank entries are skipped: "String, ,Integer" gives two classes, in list order.
		for (String sName : pClassNames.split(","))
		{
			sName = sName.trim();
			
			if (sName.length() > 0)
			{
				// One unknown name aborts the whole list with an IllegalArgumentException.
				liClasses.add(loadClass(sName, pClassLoader));
			}
		}
		
		return liClasses;
	}
	
	/**
	 * Loads a class; nested classes may be given with <code>.</code> or <code>$</code>.
	 * 
	 * @param pName the class name
	 * @param pClassLoader the class loader
	 * @return the class
	 */
	private static Class<?> loadClass(String pName, ClassLoader pClassLoader)
	{
		String sName = pName;
		
		while (true)
		{
			try
			{
				// The class is loaded without running its static initializers.
				return Class.forName(sName, false, pClassLoader);
			}
			catch (ClassNotFoundException cnfe)
			{
				// Dots are turned into '$' from the right until a class is found:
				// "a.b.Outer.Inner" is tried as is, then "a.b.Outer$Inner", then
				// "a.b$Outer$Inner".
				int iPos = sName.lastIndexOf('.');
				
				if (iPos < 0)
				{
					// Once no dot is left, the original name is reported and the last lookup
					// failure is kept as the cause.
					throw new IllegalArgumentException("Class " + pName + " not found!", cnfe);
				}
				
				sName = sName.substring(0, iPos) + "$" + sName.substring(iPos + 1);
			}
		}
	}
	
	/**
	 * Gets whether a value of a class can be used for one of the parameter classes.
	 * 
	 * @param pClasses the parameter classes
	 * @param pClass the class of the value
	 * @return <code>true</code> if one parameter class is the class or a super type of it
	 */
	public static boolean isAssignableFrom(List<Class<?>> pClasses, Class<?> pClass)
	{
		if (pClasses == null || pClass == null)
		{
			return false;
		}
		
		for (Class<?> clazz : pClasses)
		{
			// Here a parameter class must be the value's class or a supertype of it.
			if (clazz.isAssignableFrom(pClass))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets whether a value of a data type can be used for one of the parameter classes.
	 * 
	 * @param pClasses the parameter classes
	 * @param pDataType the data type of the value
	 * @return <code>true</code> if one parameter class accepts the type class of the data type
	 */
	public static boolean isAssignableFrom(List<Class<?>> pClasses, IDataType pDataType)
	{
		// A null data type returns false before its type class is read.
		return pDataType != null && isAssignableFrom(pClasses, pDataType.getTypeClass());
	}
	
	/**
	 * Gets whether a class can take the values of one of the parameter classes.
	 * 
	 * @param pClass the class
	 * @param pClasses the parameter classes
	 * @return <code>true</code> if the class is one of the parameter classes or a super type of one
	 */
	public static boolean isAssignableFrom(Class<?> pClass, List<Class<?>> pClasses)
	{
		if (pClasses == null || pClass == null)
		{
			return false;
		}
		
		for (Class<?> clazz : pClasses)
		{
			// The direction is reversed from the list-first overload: the given class must be a
			// supertype of some parameter class.
			if (pClass.isAssignableFrom(clazz))
			{
				return true;
			}
		}
		
		return false;
	}
	
}	// AbstractClassListParameter
