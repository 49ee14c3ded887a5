package com.obnodor.visionx.api.module;

import java.util.List;

import com.obnodor.visionx.api.IContext;

/**
 * The {@link IModuleContext} is the environment of a module while it is installed into or
 * uninstalled from an application.
 */
public interface IModuleContext extends IContext
{
	/**
	 * Gets the name of the application.
	 * 
	 * @return the application name
	 */
	public String getApplicationName();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDBConnection getDBConnection();
	
	/**
	 * Adds client libraries to the class path of the application.
	 * 
	 * @param pClientLibs the library paths, relative to the application directory
	 * @throws Exception if the class path can not be updated
	 */
	public void updateClasspath(List<String> pClientLibs) throws Exception;
	
	/**
	 * Gets whether the module is updated (and not installed for the first time).
	 * 
	 * @return <code>true</code> for an update
	 */
	public boolean isUpdating();
	
}	// IModuleContext
