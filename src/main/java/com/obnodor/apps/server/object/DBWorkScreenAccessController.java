/*
 * Wraps the default access controller so that life cycle names are normalized before every check,
 * grant, revoke and lookup. Because all four operations use the same normalization, an access
 * added under "...PrinterWorkScreen" is found when checking "...Printer" or
 * "...PrinterWorkScreen?x=1". The actual bookkeeping stays in DefaultAccessController.
 */
package com.obnodor.apps.server.object;

import com.obnodor.rad.server.security.DefaultAccessController;

/**
 * The <code>DBWorkScreenAccessController</code> is an access controller which strips the
 * "WorkScreen" suffix from life cycle names before checking access.<br>
 * <br>
 * Authorizations can be added or removed at any time.
 * <br>
 * A short example what to do to allow or remove rights of a defined work screen
 * works like this:
 * <br>
 * <code>
 * new DBWorkScreenAccessController().addAccess("com/obnodor/apps/server/ui/workscreens/PrinterWorkScreen");
 * new DBWorkScreenAccessController().removeAccess("com/obnodor/apps/server/ui/workscreens/PrinterWorkScreen");
 * </code>
 */
public class DBWorkScreenAccessController extends DefaultAccessController
{
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAllowed(String pLifeCycleName)
	{
		// The name is normalized before delegation, so a check matches the key under which
		// addAccess stored it.
		return super.isAllowed(formatLifeCycleName(pLifeCycleName));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addAccess(String pLifeCycleName)
	{
		super.addAccess(formatLifeCycleName(pLifeCycleName));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeAccess(String pLifeCycleName)
	{
		super.removeAccess(formatLifeCycleName(pLifeCycleName));
	}
	
	/**
	 * Searches for access authorization of the given life cycle by the given class loader.
	 * 
	 * @param pLoader the {@link ClassLoader} to get resources
	 * @param pName the name of the range
	 * @return the access range or null if none
	 */
	public String find(ClassLoader pLoader, String pName)
	{
		// Lookups by class loader use the normalized name, just as the other three operations do.
		return super.find(pLoader, formatLifeCycleName(pName));
	}

	/**
	 * Creates the expected life cycle class name.
	 * 
	 * @param pLifeCycleName the life cycle name
	 * @return the formatted life cycle name
	 */
	private String formatLifeCycleName(String pLifeCycleName)
	{
		if (pLifeCycleName != null)
		{
			// A trailing suffix is cut first: "com/a/PrinterWorkScreen" becomes "com/a/Printer".
			if (pLifeCycleName.endsWith("WorkScreen"))
			{
				return pLifeCycleName.substring(0, pLifeCycleName.length() - "WorkScreen".length());
			}
			else
			{
				// Otherwise, everything from the first "WorkScreen?" onward is dropped:
				// "com/a/PrinterWorkScreen?id=3" becomes "com/a/Printer". Names without either
				// form, and null, are returned unchanged.
				int iPos = pLifeCycleName.indexOf("WorkScreen?");
				
				if (iPos >= 0)
				{
					return pLifeCycleName.substring(0, iPos);
				}
				else
				{
					return pLifeCycleName;
				}
			}
		}
		else
		{
			return pLifeCycleName;
		}
	}
	
}	// DBWorkScreenAccessController
