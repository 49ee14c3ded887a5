/*
 * Static helpers for the served web UIs. One is a process-wide flag for whether the web server
 * runs embedded. The other looks up the application name from a launcher's parameters.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.util.type.StringUtil;

import jvx.rad.application.ILauncher;

/**
 * The {@link UIUtil} offers helpers for the web UIs that VisionX serves: whether the web server
 * runs embedded in VisionX, and the application name of a launcher.
 */
public final class UIUtil
{
	/** whether the web server runs embedded in VisionX. */
	private static volatile boolean embedded = false;
	
	/**
	 * Invisible constructor, because the {@link UIUtil} is a utility class.
	 */
	private UIUtil()
	{
	}
	
	/**
	 * Sets whether the web server runs embedded in VisionX (started by VisionX itself).
	 * 
	 * @param pEmbedded <code>true</code> if embedded
	 */
	public static void setEmbedded(boolean pEmbedded)
	{
		// The field is volatile, so a value set on one thread is seen by reads on other threads
		// without further locking.
		embedded = pEmbedded;
	}
	
	/**
	 * Gets whether the web server runs embedded in VisionX.
	 * 
	 * @return <code>true</code> if embedded
	 */
	public static boolean isEmbedded()
	{
		return embedded;
	}
	
	/**
	 * Gets the name of the application that a launcher shows: the parameter
	 * <code>Application.name</code>, or else the login application
	 * (<code>Application.Login.application</code>).
	 * 
	 * @param pLauncher the launcher
	 * @return the application name, or <code>null</code> if the launcher names none
	 */
	public static String getApplicationName(ILauncher pLauncher)
	{
		if (pLauncher == null)
		{
			return null;
		}
		
		// Application.name takes precedence; the login application is read only when that name is
		// null or empty.
		String sName = pLauncher.getParameter("Application.name");
		
		if (StringUtil.isEmpty(sName))
		{
			sName = pLauncher.getParameter("Application.Login.application");
		}
		
		// An empty login parameter is turned into null as well, so callers need only a null check.
		return StringUtil.isEmpty(sName) ? null : sName;
	}
	
}	// UIUtil
