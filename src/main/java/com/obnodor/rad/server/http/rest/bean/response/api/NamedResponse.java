/*
 * Base of the response beans that carry a name property telling the client their kind, with
 * helpers to read and compare that name. hasProperties and isIdentityProperty work together: the
 * first walks all property keys and asks the second whether each key only identifies the response.
 * A subclass that adds identity keys, such as a data provider name, therefore only overrides
 * isIdentityProperty.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;

/**
 * A <code>NamedResponse</code> is a response bean with a name that tells the client which kind of
 * response it is, e.g. <code>closeFrame</code> or <code>dal.fetch</code>. The name is sent as the
 * <code>name</code> property.
 */
public class NamedResponse extends ApplicationResponse
{
	/** the property key of the name. */
	private static final String KEY_NAME = "name";
	
	/**
	 * Initializes a new instance of <code>NamedResponse</code> without a name. Subclasses set the
	 * name in their constructor.
	 */
	public NamedResponse()
	{
	}
	
	/**
	 * Initializes a new instance of <code>NamedResponse</code> with the given name.
	 * 
	 * @param pName the bean name
	 */
	protected NamedResponse(String pName)
	{
		setName(pName);
	}
	
	/**
	 * Sets the bean name.
	 * 
	 * @param pName the name
	 */
	public void setName(String pName)
	{
		put(KEY_NAME, pName);
	}
	
	/**
	 * Gets the bean name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return getString(KEY_NAME);
	}
	
	/**
	 * Gets whether this response has the given name.
	 * 
	 * @param pName the name to check
	 * @return <code>true</code> if the bean name equals <code>pName</code>, <code>false</code>
	 *         otherwise (also if one of both is <code>null</code>)
	 */
	public boolean isResponse(String pName)
	{
		String sName = getName();
		
		// The null check comes first, so an unnamed response never matches, and a null argument
		// never equals a set name.
		return sName != null && sName.equals(pName);
	}
	
	/**
	 * Gets whether this response carries any property beside its identity (the name), that is,
	 * whether it is worth to be sent.
	 * 
	 * @return <code>true</code> if at least one property other than the identity is set
	 */
	public boolean hasProperties()
	{
		// Example: a bean holding only name gives false, and one holding name and url gives true.
		// The loop stops at the first key that is not an identity key.
		for (String sKey : keySet())
		{
			if (!isIdentityProperty(sKey))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets whether the given property key only identifies the response and carries no content.
	 * 
	 * @param pKey the property key
	 * @return <code>true</code> for the <code>name</code> property
	 */
	protected boolean isIdentityProperty(String pKey)
	{
		return KEY_NAME.equals(pKey);
	}
	
}	// NamedResponse
