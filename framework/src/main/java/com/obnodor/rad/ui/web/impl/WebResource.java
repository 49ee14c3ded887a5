/*
 * Makes every web resource its own resource and gives it a string form for the client.
 * getWebResource follows getResource from a wrapper to the wrapped object until it reaches a web
 * resource. asString uses it and falls back to toString for plain values.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IResource;

/**
 * The base of every web resource. A web resource is a server-side model of a client object; it is its
 * own resource and has a string form ({@link #getAsString()}) that is sent to the client.
 */
public abstract class WebResource implements IResource
{
	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return this;
	}
	
	/**
	 * Gets the string form of this resource, as it is sent to the client.
	 * 
	 * @return the string form
	 */
	public abstract String getAsString();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// For example, a point at 3,4 prints as "WebPoint[3,4]".
		return getClass().getSimpleName() + "[" + getAsString() + "]";
	}
	
	/**
	 * Gets the web resource of an object: the object itself, or the resource of a wrapper.
	 * 
	 * @param pObject a web resource or a resource that wraps one
	 * @return the web resource or <code>null</code> if the object holds none
	 */
	public static WebResource getWebResource(Object pObject)
	{
		Object obj = pObject;
		
		// unwrap until a web resource is found (UI wrappers may wrap other wrappers)
		for (int i = 0; i < 10 && obj != null; i++)
		{
			if (obj instanceof WebResource)
			{
				return (WebResource)obj;
			}
			
			if (obj instanceof IResource)
			{
				Object res = ((IResource)obj).getResource();
				
				// A resource that returns itself cannot be unwrapped any further.
				if (res == obj)
				{
					return null;
				}
				
				obj = res;
			}
			else
			{
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the string form of a resource or value.
	 * 
	 * @param pObject the resource
	 * @return the string form or <code>null</code> for <code>null</code>
	 */
	public static String asString(Object pObject)
	{
		if (pObject == null)
		{
			return null;
		}
		
		WebResource res = getWebResource(pObject);
		
		if (res != null)
		{
			return res.getAsString();
		}
		
		// A value that holds no web resource, such as an Integer 5, gives its toString, here "5".
		return pObject.toString();
	}
	
}	// WebResource
