package com.obnodor.visionx;

import java.lang.reflect.Field;

import com.obnodor.visionx.server.AppManager;

/**
 * Completes the state that a read licence leaves for {@link GatePassed}: besides {@link GatePassed#license}
 * for <code>LicenseAccess</code>, {@link AppManager} has checked the licence file before its first
 * instance. Test scope only.
 */
public final class LicenseRead
{
	/**
	 * Invisible constructor, because <code>LicenseRead</code> is a utility class.
	 */
	private LicenseRead()
	{
	}
	
	/**
	 * Gives <code>LicenseAccess</code> and {@link AppManager} the state that a read licence with the
	 * given features leaves.
	 * 
	 * @param pFeatures the licensed features
	 */
	public static void license(ProductFeature... pFeatures)
	{
		GatePassed.license(pFeatures);
		
		try
		{
			Field field = AppManager.class.getDeclaredField("licenseChecked");
			field.setAccessible(true);
			field.set(null, Boolean.TRUE);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
}	// LicenseRead
