package jvx.rad.util;

import java.util.Collection;

/**
 * The <code>IObjectStore</code> holds named objects, e.g. the additional objects of a component.
 */
public interface IObjectStore
{
	/**
	 * Stores an object under a name.
	 * 
	 * @param pName the name
	 * @param pObject the object, or <code>null</code> to remove the object
	 * @return the object that was stored under the name before, or <code>null</code>
	 */
	public Object putObject(String pName, Object pObject);
	
	/**
	 * Gets the object stored under a name.
	 * 
	 * @param pName the name
	 * @return the object or <code>null</code>
	 */
	public Object getObject(String pName);
	
	/**
	 * Gets the names of all stored objects.
	 * 
	 * @return the names
	 */
	public Collection<String> getObjectNames();
	
}	// IObjectStore
