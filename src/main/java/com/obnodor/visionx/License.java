package com.obnodor.visionx;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.annotation.StrictIsolation;
import com.obnodor.visionx.server.object.Administration;
import com.obnodor.visionx.server.object.LicenseAccess;

/**
 * The <code>License</code> holds the current license.
 * 
 */
@StrictIsolation
public class License extends GenericBean 
{
	/**
	 * Creates the <code>License</code> object.
	 */
	public License()
	{
	}
	
	/**
	 * Returns the current <code>LicenseAccess</code>.
	 * 
	 * @return the current <code>LicenseAccess</code>
	 */
	public LicenseAccess getLicense()
	{
		return LicenseAccess.getInstance();
	}

	/**
	 * Gets the current <code>Administration</code>.
	 * 
	 * @return the current license administration
	 */
	public Administration getAdministration()
	{
		// The Administration is created on first use and cached in the bean under
		// "administration", so later calls return the same instance.
		Administration al = (Administration)get("administration");
		
		if (al == null)
		{
			al = new Administration();
			
			put("administration", al);
		}
		
		return al;
	}
}	// License
