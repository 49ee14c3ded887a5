/*
 * Describes the ordered property names of beans and reads or writes them. A dynamic type has no
 * class and grows as Bean puts unknown names; a class type is built once per class by
 * introspection, cached in a shared concurrent map, and cannot grow. For class types the getters
 * and setters arrays run parallel to the name list, so one index picks a property's name and both
 * accessors.
 */
package jvx.rad.type.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>BeanType</code> describes the properties of beans. A dynamic bean type lists the
 * property names of {@link Bean}s and grows when an unknown property is put. The bean type of a
 * Java class ({@link #getBeanType(Class)}) lists its readable and writable properties, and reads
 * and writes them through the getters and setters.
 */
public class BeanType implements Serializable
{
	/** The bean types of classes. */
	private static final Map<Class<?>, BeanType> CLASS_TYPES = new ConcurrentHashMap<Class<?>, BeanType>();
	
	/** The property names in order. */
	private List<String> propertyNames = new ArrayList<String>();
	
	/** The described class, or <code>null</code> for a dynamic bean type. */
	private transient Class<?> beanClass;
	
	/** The getters of the class properties, in the order of the names. */
	private transient Method[] getters;
	
	/** The setters of the class properties, in the order of the names. */
	private transient Method[] setters;
	
	/**
	 * Creates a new dynamic <code>BeanType</code> without properties.
	 */
	public BeanType()
	{
	}
	
	/**
	 * Creates a new dynamic <code>BeanType</code> with the given properties.
	 * 
	 * @param pPropertyNames the property names
	 */
	public BeanType(String[] pPropertyNames)
	{
		// A null array gives an empty type; duplicate names are kept once because addPropertyName
		// skips known ones.
		if (pPropertyNames != null)
		{
			for (String sName : pPropertyNames)
			{
				addPropertyName(sName);
			}
		}
	}
	
	/**
	 * Creates the bean type of a class.
	 * 
	 * @param pClass the class
	 * @param pNames the property names
	 * @param pGetters the getters
	 * @param pSetters the setters
	 */
	private BeanType(Class<?> pClass, List<String> pNames, Method[] pGetters, Method[] pSetters)
	{
		beanClass = pClass;
		propertyNames = pNames;
		getters = pGetters;
		setters = pSetters;
	}
	
	/**
	 * Gets the bean type of a class: its properties with public getter and setter, by name.
	 * 
	 * @param pClass the class
	 * @return the bean type
	 */
	public static BeanType getBeanType(Class<?> pClass)
	{
		// computeIfAbsent introspects a class only on its first request; later calls from any
		// thread get the same shared instance.
		return CLASS_TYPES.computeIfAbsent(pClass, BeanType::introspect);
	}
	
	/**
	 * Gets the bean type of an object: the type of an {@link IBean}, or the bean type of the
	 * object's class.
	 * 
	 * @param pObject the object or a class
	 * @return the bean type
	 */
	public static BeanType getBeanType(Object pObject)
	{
		// A Class is described itself rather than as an object, an IBean brings its own type, and
		// any other object is described by its runtime class; a null argument fails at getClass.
		if (pObject instanceof Class<?>)
		{
			return getBeanType((Class<?>)pObject);
		}
		else if (pObject instanceof IBean)
		{
			return ((IBean)pObject).getBeanType();
		}
		
		return getBeanType(pObject.getClass());
	}
	
	/**
	 * Finds the properties of a class.
	 * 
	 * @param pClass the class
	 * @return the bean type of the class
	 */
	private static BeanType introspect(Class<?> pClass)
	{
		try
		{
			BeanInfo info = Introspector.getBeanInfo(pClass);
			
			// Sorting a cloned array leaves the one from BeanInfo untouched and makes the order
			// alphabetical, e.g. age before name.
			PropertyDescriptor[] descriptors = info.getPropertyDescriptors().clone();
			
			Arrays.sort(descriptors, (a, b) -> a.getName().compareTo(b.getName()));
			
			List<String> liNames = new ArrayList<String>();
			List<Method> liGetters = new ArrayList<Method>();
			List<Method> liSetters = new ArrayList<Method>();
			
			for (PropertyDescriptor desc : descriptors)
			{
				// Only properties with both getter and setter are kept, so read-only ones such as
				// the class property drop out.
				if (desc.getReadMethod() != null && desc.getWriteMethod() != null)
				{
					// The boolean results are ignored; if access stays denied, a later invoke
					// fails and call reports it as IllegalStateException.
					desc.getReadMethod().trySetAccessible();
					desc.getWriteMethod().trySetAccessible();
					
					liNames.add(desc.getName());
					liGetters.add(desc.getReadMethod());
					liSetters.add(desc.getWriteMethod());
				}
			}
			
			return new BeanType(pClass, liNames, liGetters.toArray(new Method[0]), liSetters.toArray(new Method[0]));
		}
		catch (IntrospectionException ie)
		{
			// Wrapped as unchecked because the computeIfAbsent function cannot throw checked
			// exceptions.
			throw new IllegalArgumentException("Class " + pClass.getName() + " can not be introspected!", ie);
		}
	}
	
	/**
	 * Adds a property name, if it is not yet known.
	 * 
	 * @param pPropertyName the property name
	 */
	synchronized void addPropertyName(String pPropertyName)
	{
		// Synchronized because many beans may share and grow one type; known names are skipped,
		// and a class type throws for any new name.
		if (!propertyNames.contains(pPropertyName))
		{
			if (beanClass != null)
			{
				throw new IllegalArgumentException("Property " + pPropertyName + " does not exist in " + beanClass.getName());
			}
			
			propertyNames.add(pPropertyName);
		}
	}
	
	/**
	 * Gets the property names in order.
	 * 
	 * @return the property names
	 */
	public synchronized String[] getPropertyNames()
	{
		// Copies the names into a new array under the lock, so callers get a snapshot that later
		// additions do not change.
		return propertyNames.toArray(new String[propertyNames.size()]);
	}
	
	/**
	 * Gets the number of properties.
	 * 
	 * @return the number of properties
	 */
	public synchronized int getPropertyCount()
	{
		return propertyNames.size();
	}
	
	/**
	 * Gets the position of a property.
	 * 
	 * @param pPropertyName the property name
	 * @return the position or -1 if the property does not exist
	 */
	private synchronized int getPropertyIndex(String pPropertyName)
	{
		return propertyNames.indexOf(pPropertyName);
	}
	
	/**
	 * Creates a new bean of this type: an instance of the class, or an empty {@link Bean}.
	 * 
	 * @return the new bean
	 */
	public Object newInstance()
	{
		// A dynamic type makes a Bean bound to this type; a class type needs a no-argument
		// constructor.
		if (beanClass == null)
		{
			return new Bean(this);
		}
		
		try
		{
			return beanClass.getDeclaredConstructor().newInstance();
		}
		catch (InvocationTargetException ite)
		{
			// A throwing constructor is reported with its own exception as cause, not the
			// reflective wrapper.
			throw new IllegalStateException("Can not create " + beanClass.getName(), ite.getCause());
		}
		catch (ReflectiveOperationException roe)
		{
			throw new IllegalStateException("Can not create " + beanClass.getName(), roe);
		}
	}
	
	/**
	 * Gets the value of the property at a position.
	 * 
	 * @param pBean the bean
	 * @param pIndex the position of the property
	 * @return the value
	 */
	public Object get(Object pBean, int pIndex)
	{
		// An IBean is read by name even for a class type; with a dynamic type a non-IBean argument
		// fails with ClassCastException. The index maps to a name, e.g. index 1 of [age, name]
		// reads name.
		if (beanClass == null || pBean instanceof IBean)
		{
			return ((IBean)pBean).get(getPropertyNames()[pIndex]);
		}
		
		return call(getters[pIndex], pBean);
	}
	
	/**
	 * Gets the value of a property.
	 * 
	 * @param pBean the bean
	 * @param pPropertyName the property name
	 * @return the value
	 */
	public Object get(Object pBean, String pPropertyName)
	{
		if (beanClass == null || pBean instanceof IBean)
		{
			return ((IBean)pBean).get(pPropertyName);
		}
		
		// Each lookup searches the name list linearly; an unknown name throws instead of returning
		// null.
		int iIndex = getPropertyIndex(pPropertyName);
		
		if (iIndex < 0)
		{
			throw new IllegalArgumentException("Property " + pPropertyName + " does not exist in " + beanClass.getName());
		}
		
		return call(getters[iIndex], pBean);
	}
	
	/**
	 * Sets the value of the property at a position.
	 * 
	 * @param pBean the bean
	 * @param pIndex the position of the property
	 * @param pValue the value
	 */
	public void put(Object pBean, int pIndex, Object pValue)
	{
		if (beanClass == null || pBean instanceof IBean)
		{
			((IBean)pBean).put(getPropertyNames()[pIndex], pValue);
		}
		else
		{
			call(setters[pIndex], pBean, pValue);
		}
	}
	
	/**
	 * Sets the value of a property.
	 * 
	 * @param pBean the bean
	 * @param pPropertyName the property name
	 * @param pValue the value
	 */
	public void put(Object pBean, String pPropertyName, Object pValue)
	{
		if (beanClass == null || pBean instanceof IBean)
		{
			((IBean)pBean).put(pPropertyName, pValue);
		}
		else
		{
			int iIndex = getPropertyIndex(pPropertyName);
			
			if (iIndex < 0)
			{
				throw new IllegalArgumentException("Property " + pPropertyName + " does not exist in " + beanClass.getName());
			}
			
			call(setters[iIndex], pBean, pValue);
		}
	}
	
	/**
	 * Creates a new bean of this type with the property values of the given bean.
	 * 
	 * @param pBean the bean
	 * @return the copy
	 */
	public Object clone(Object pBean)
	{
		// An IBean clones itself; other objects get a new instance with each property copied from
		// getter i to setter i. Values are copied by reference, so mutable property values are
		// shared with the original.
		if (pBean instanceof IBean)
		{
			return ((IBean)pBean).clone();
		}
		
		Object copy = newInstance();
		
		for (int i = 0; i < getters.length; i++)
		{
			call(setters[i], copy, call(getters[i], pBean));
		}
		
		return copy;
	}
	
	/**
	 * Calls an accessor method.
	 * 
	 * @param pMethod the method
	 * @param pBean the bean
	 * @param pArgs the arguments
	 * @return the result
	 */
	private static Object call(Method pMethod, Object pBean, Object... pArgs)
	{
		try
		{
			return pMethod.invoke(pBean, pArgs);
		}
		catch (InvocationTargetException ite)
		{
			Throwable cause = ite.getCause();
			
			// Unchecked causes are rethrown unchanged so callers see the accessor's own exception;
			// checked ones are wrapped.
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException)cause;
			}
			else if (cause instanceof Error)
			{
				throw (Error)cause;
			}
			
			throw new IllegalStateException(pMethod.getName() + " failed", cause);
		}
		catch (IllegalAccessException iae)
		{
			throw new IllegalStateException(pMethod.getName() + " is not accessible", iae);
		}
	}
	
}	// BeanType
