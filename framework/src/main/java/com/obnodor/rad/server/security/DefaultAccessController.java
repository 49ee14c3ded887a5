/*
 * Keeps an insertion-ordered set of allowed class names, guarded by locking on the set itself.
 * addAccess and removeAccess change the set, and isAllowed and find read it. Nothing is allowed
 * until names are added.
 */
package com.obnodor.rad.server.security;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>DefaultAccessController</code> allows the life-cycle objects added to it.
 */
public class DefaultAccessController implements IAccessController
{
	/** the allowed class names. */
	private final Set<String> allowed = new LinkedHashSet<String>();
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAllowed(String pLifeCycleName)
	{
		synchronized (allowed)
		{
			return pLifeCycleName != null && allowed.contains(pLifeCycleName);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addAccess(String pLifeCycleName)
	{
		// Null names are ignored, so the set never holds null.
		if (pLifeCycleName != null)
		{
			synchronized (allowed)
			{
				allowed.add(pLifeCycleName);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeAccess(String pLifeCycleName)
	{
		synchronized (allowed)
		{
			allowed.remove(pLifeCycleName);
		}
	}
	
	/**
	 * Denies all life-cycle objects.
	 */
	public void resetAccess()
	{
		synchronized (allowed)
		{
			allowed.clear();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String find(ClassLoader pClassLoader, String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		synchronized (allowed)
		{
			if (allowed.contains(pName))
			{
				return pName;
			}
			
			// Without an exact match, a simple name matches any allowed class ending in "." plus
			// that name, and the earliest added one wins; e.g. "Orders" finds "com.app.Orders"
			// before a later "com.other.Orders". The class loader is not used.
			for (String sClass : allowed)
			{
				if (sClass.endsWith("." + pName))
				{
					return sClass;
				}
			}
		}
		
		return null;
	}
	
}	// DefaultAccessController
