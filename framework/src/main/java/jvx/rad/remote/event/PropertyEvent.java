/*
 * Reports that a connection property changed, giving listeners the property name with its value
 * before and after. The values are stored as passed and only read back, so a listener can compare
 * old and new to react to real changes and pick the property by name.
 */
package jvx.rad.remote.event;

import jvx.rad.remote.AbstractConnection;

/**
 * The <code>PropertyEvent</code> tells that a connection property was changed.
 */
public class PropertyEvent extends ConnectionEvent
{
	/** the property name. */
	private String propertyName;
	
	/** the old value. */
	private Object oldValue;
	
	/** the new value. */
	private Object newValue;
	
	/**
	 * Creates a new <code>PropertyEvent</code>.
	 * 
	 * @param pConnection the connection
	 * @param pPropertyName the property name
	 * @param pOldValue the old value
	 * @param pNewValue the new value
	 */
	public PropertyEvent(AbstractConnection pConnection, String pPropertyName, Object pOldValue, Object pNewValue)
	{
		super(pConnection);
		
		propertyName = pPropertyName;
		oldValue = pOldValue;
		newValue = pNewValue;
	}
	
	/**
	 * Gets the property name.
	 * 
	 * @return the property name
	 */
	public String getPropertyName()
	{
		return propertyName;
	}
	
	/**
	 * Gets the old value.
	 * 
	 * @return the old value
	 */
	public Object getOldValue()
	{
		return oldValue;
	}
	
	/**
	 * Gets the new value.
	 * 
	 * @return the new value
	 */
	public Object getNewValue()
	{
		return newValue;
	}
	
}	// PropertyEvent
