/*
 * Stores the client's capabilities as named values in a concurrent map, so server threads can set
 * and read them together. A null value removes a name, because the map cannot hold nulls.
 * isPropertyEnabled turns a stored value into a boolean, accepting either a Boolean or its text
 * form.
 */
package com.obnodor.rad.server.http.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>ClientProperties</code> hold what the server knows about the capabilities of a
 * client, e.g. whether it shows generic screen views (<code>genericScreenView</code>), whether it
 * is a legacy client (<code>legacyView</code>) or supports messages (<code>messageSupport</code>).
 * The startup commands set them, the commands and analyzers read them.
 */
public class ClientProperties
{
	/** the properties. */
	private Map<String, Object> mpProperties = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Creates a new instance of <code>ClientProperties</code> without properties.
	 */
	public ClientProperties()
	{
	}
	
	/**
	 * Sets a property.
	 * 
	 * @param pName the property name
	 * @param pValue the value, <code>null</code> to remove the property
	 */
	public void setProperty(String pName, Object pValue)
	{
		// ConcurrentHashMap rejects null values, so null is mapped to removal; a null name fails
		// in either branch, since null keys are rejected too.
		if (pValue == null)
		{
			mpProperties.remove(pName);
		}
		else
		{
			mpProperties.put(pName, pValue);
		}
	}
	
	/**
	 * Gets a property.
	 * 
	 * @param pName the property name
	 * @return the value or <code>null</code> if the property is not set
	 */
	public Object getProperty(String pName)
	{
		return mpProperties.get(pName);
	}
	
	/**
	 * Gets whether a property is enabled. A property is enabled if its value is
	 * {@link Boolean#TRUE} or the text <code>true</code> (case ignored).
	 * 
	 * @param pName the property name
	 * @return <code>true</code> if the property is enabled, <code>false</code> if it is not set
	 *         or has another value
	 */
	public boolean isPropertyEnabled(String pName)
	{
		Object oValue = mpProperties.get(pName);
		
		if (oValue instanceof Boolean)
		{
			return ((Boolean)oValue).booleanValue();
		}
		
		if (oValue instanceof String)
		{
			// parseBoolean ignores case, so "TRUE" is enabled while "yes" or "1" is not.
			return Boolean.parseBoolean((String)oValue);
		}
		
		// Values of any other type, such as the number 1, and names that are not set count as
		// disabled.
		return false;
	}
	
}	// ClientProperties
