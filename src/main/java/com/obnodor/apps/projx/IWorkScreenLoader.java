package com.obnodor.apps.projx;

import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>IWorkScreenLoader</code> loads the work screens of a {@link ProjX} application, for
 * example with a class loader of its own.
 */
public interface IWorkScreenLoader
{
	/**
	 * Loads and creates a work screen.
	 * 
	 * @param pApplication the application
	 * @param pClassName the class name of the work screen
	 * @param pConnection the connection of the work screen
	 * @param pParameter the parameters of the work screen
	 * @return the created work screen
	 * @throws Throwable if the work screen can not be created
	 */
	public IWorkScreen loadWorkScreen(IApplication pApplication, String pClassName, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable;

	/**
	 * Gets the class loader of the work screens.
	 * 
	 * @param pApplication the application
	 * @return the class loader
	 */
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication);

}	// IWorkScreenLoader
