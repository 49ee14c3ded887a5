/*
 * Implements a dynamic bean as a map whose keys follow the property order of its BeanType. Values
 * live in a LinkedHashMap filled in that order at construction; putting a new key also adds the
 * name to the bean type, which every bean sharing that type then sees. Reads go straight to the
 * map and never touch the type.
 */
package jvx.rad.type.bean;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The <code>Bean</code> is a dynamic bean: a map of property values in the order of the properties
 * of its {@link BeanType}. Putting an unknown property adds it to the bean type.
 */
public class Bean extends AbstractMap<String, Object> implements IBean, Cloneable, Serializable
{
	/** The type that describes the properties. */
	private BeanType beanType;
	
	/** The values per property. */
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	
	/**
	 * Creates a new empty <code>Bean</code> with its own bean type.
	 */
	public Bean()
	{
		this(new BeanType());
	}
	
	/**
	 * Creates a new <code>Bean</code> of the given type; all properties are <code>null</code>.
	 * 
	 * @param pBeanType the bean type
	 */
	public Bean(BeanType pBeanType)
	{
		this(pBeanType, null);
	}
	
	/**
	 * Creates a new <code>Bean</code> of the given type with values in the order of the properties.
	 * 
	 * @param pBeanType the bean type
	 * @param pValues the values, or <code>null</code>
	 */
	public Bean(BeanType pBeanType, Object[] pValues)
	{
		// A null type becomes a fresh dynamic one. Values match names by position: three names
		// with values {1, 2} leave the third property null, and extra values are ignored.
		beanType = pBeanType == null ? new BeanType() : pBeanType;
		
		String[] names = beanType.getPropertyNames();
		
		for (int i = 0; i < names.length; i++)
		{
			values.put(names[i], pValues != null && i < pValues.length ? pValues[i] : null);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public BeanType getBeanType()
	{
		return beanType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object get(String pPropertyName)
	{
		return values.get(pPropertyName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object get(Object pKey)
	{
		return values.get(pKey);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(Object pKey)
	{
		return values.containsKey(pKey);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object put(String pPropertyName, Object pValue)
	{
		if (pPropertyName == null)
		{
			throw new IllegalArgumentException("The property name is null!");
		}
		
		// The type is updated first, so for a type of a class an unknown name throws before the
		// map changes.
		beanType.addPropertyName(pPropertyName);
		
		return values.put(pPropertyName, pValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> pMap)
	{
		for (Map.Entry<? extends String, ? extends Object> entry : pMap.entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Map.Entry<String, Object>> entrySet()
	{
		return values.entrySet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bean clone()
	{
		// The copy shares this bean type and starts with every type name set to null, then takes
		// this bean's values; a name the type gained through another bean stays null in the copy.
		Bean bean = new Bean(beanType);
		
		bean.values.putAll(values);
		
		return bean;
	}
	
}	// Bean
