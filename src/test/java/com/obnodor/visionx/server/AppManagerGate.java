package com.obnodor.visionx.server;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Gives {@link AppManager} the state its own licence check leaves when it created the first manager,
 * next to <code>GatePassed.license</code>, and forgets the managers of an earlier configuration
 * directory, so the managers are created in the zone that <code>GatePassed.installZone</code> made.
 * Test scope only.
 */
public final class AppManagerGate
{
	/**
	 * Invisible constructor, because <code>AppManagerGate</code> is a utility class.
	 */
	private AppManagerGate()
	{
	}
	
	/**
	 * Marks the licence as checked and forgets the managers created before.
	 */
	public static void passed()
	{
		try
		{
			Field field = AppManager.class.getDeclaredField("licenseChecked");
			field.setAccessible(true);
			field.set(null, Boolean.TRUE);
			
			field = AppManager.class.getDeclaredField("instances");
			field.setAccessible(true);
			((Map<?, ?>)field.get(null)).clear();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
}	// AppManagerGate
