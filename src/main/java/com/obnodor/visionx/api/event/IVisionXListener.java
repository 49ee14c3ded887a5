package com.obnodor.visionx.api.event;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;

/**
 * The {@link IVisionXListener} is told about the life cycle of VisionX and about started
 * applications.
 */
public interface IVisionXListener
{
	/**
	 * VisionX was started.
	 * 
	 * @param pVisionX VisionX
	 */
	public void startup(IApplication pVisionX);
	
	/**
	 * VisionX is stopped.
	 * 
	 * @param pVisionX VisionX
	 */
	public void destroy(IApplication pVisionX);
	
	/**
	 * An application is about to start.
	 * 
	 * @param pVisionX VisionX
	 * @param pApplicationId the application id
	 * @param pLauncher the launcher of the application
	 * @throws Throwable if the listener fails
	 */
	public void beforeStartApplication(IApplication pVisionX, String pApplicationId, ILauncher pLauncher) throws Throwable;
	
	/**
	 * An application was started.
	 * 
	 * @param pVisionX VisionX
	 * @param pApplicationId the application id
	 * @param pLauncher the launcher of the application
	 * @throws Throwable if the listener fails
	 */
	public void afterStartApplication(IApplication pVisionX, String pApplicationId, ILauncher pLauncher) throws Throwable;
	
}	// IVisionXListener
