/*
 * Holds the named server objects of one session in an insertion-ordered map guarded by its own
 * monitor, plus a parent link that the provider sets at creation. Subclasses add getters that
 * produce objects. destroy empties the map and closes whatever can be closed.
 */
package com.obnodor.rad.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>GenericBean</code> is the base of the life-cycle objects: it holds the server objects
 * of a session by name. The objects are created by the getters of sub classes and cached with
 * {@link #put(String, Object)}. The parent is the life-cycle object one level up: the application
 * object for a master session, the master session's object for a sub session.
 */
public class GenericBean
{
	/** the objects by name. */
	private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
	
	/** the parent life-cycle object. */
	private GenericBean parent;
	
	/**
	 * Creates a new <code>GenericBean</code>.
	 */
	public GenericBean()
	{
	}
	
	/**
	 * Gets an object by name.
	 * 
	 * @param pName the name
	 * @return the object, or <code>null</code> if not set
	 */
	public Object get(String pName)
	{
		synchronized (objects)
		{
			return objects.get(pName);
		}
	}
	
	/**
	 * Sets an object.
	 * 
	 * @param pName the name
	 * @param pObject the object, or <code>null</code> to remove it
	 * @return the previous object
	 */
	public Object put(String pName, Object pObject)
	{
		synchronized (objects)
		{
			// A null value removes the name, so the map never holds null, and a null from get
			// always means "not set".
			if (pObject == null)
			{
				return objects.remove(pName);
			}
			
			return objects.put(pName, pObject);
		}
	}
	
	/**
	 * Gets the parent life-cycle object.
	 * 
	 * @return the parent, or <code>null</code> if there is none
	 */
	public GenericBean getParent()
	{
		return parent;
	}
	
	/**
	 * Sets the parent life-cycle object.
	 * 
	 * @param pParent the parent
	 */
	void setParent(GenericBean pParent)
	{
		// Package-private, so only code in this package can set the parent.
		parent = pParent;
	}
	
	/**
	 * Destroys this object when its session ends: every held object that can be closed is closed,
	 * and all objects are removed.
	 */
	public void destroy()
	{
		List<Object> liObjects;
		
		synchronized (objects)
		{
			// Copies and clears under the lock but closes outside it, so slow close calls don't
			// block other threads' get or put. Objects close in insertion order.
			liObjects = new ArrayList<Object>(objects.values());
			
			objects.clear();
		}
		
		for (Object obj : liObjects)
		{
			// Only AutoCloseable objects are closed, and a failing close is swallowed so the rest
			// still close.
			if (obj instanceof AutoCloseable)
			{
				try
				{
					((AutoCloseable)obj).close();
				}
				catch (Throwable th)
				{
					//the other objects are closed anyway
				}
			}
		}
	}
	
}	// GenericBean
