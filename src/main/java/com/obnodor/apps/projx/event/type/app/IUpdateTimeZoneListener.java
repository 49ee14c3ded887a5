package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IUpdateTimeZoneListener</code> is called if the time zone has changed.
 */
public interface IUpdateTimeZoneListener
{
	/**
	 * The time zone was updated.
	 * 
	 * @param pApplication the ProjX instance which has updated the time zone
	 * @throws Throwable in case of errors
	 */
	public void updateTimeZone(ProjX pApplication) throws Throwable;
}
