package jvx.rad.type.bean;

/**
 * The <code>IBean</code> is an object with named properties whose names are described by a
 * {@link BeanType}.
 */
public interface IBean
{
	/**
	 * Gets the value of a property.
	 * 
	 * @param pPropertyName the property name
	 * @return the value or <code>null</code>
	 */
	public Object get(String pPropertyName);
	
	/**
	 * Sets the value of a property.
	 * 
	 * @param pPropertyName the property name
	 * @param pValue the value
	 * @return the previous value or <code>null</code>
	 */
	public Object put(String pPropertyName, Object pValue);
	
	/**
	 * Gets the type that describes the properties.
	 * 
	 * @return the bean type
	 */
	public BeanType getBeanType();
	
	/**
	 * Creates a copy of this bean with the same type and values.
	 * 
	 * @return the copy
	 */
	public IBean clone();
	
}	// IBean
