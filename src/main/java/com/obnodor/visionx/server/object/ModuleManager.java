/*
 * Exposes the catalogue of available modules and installs a module file for an application. The
 * available-modules storage is opened lazily on the first request and then reused by this object,
 * while each install opens its own module storage, inserts one record and closes it again.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.server.annotation.Accessible;
import com.obnodor.visionx.persist.AvailableModulesStorage;
import com.obnodor.visionx.persist.ModuleStorage;

import jvx.rad.io.IFileHandle;
import jvx.rad.persist.IStorage;
import jvx.rad.type.bean.Bean;

/**
 * The class <code>ModuleManager</code> provides methods to manage modules.
 */
public final class ModuleManager
{
	/** caches available product modules. */
	private AvailableModulesStorage availableModules = null;
	
	/**
	 * Gets the storage of all available modules.
	 * 
	 * @return the storage of all available modules.
	 * @throws Exception if something went wrong
	 */
	@Accessible
	public IStorage getAvailableModules() throws Exception
	{
		// Opened only once; every later call returns the same already open storage instance.
		if (availableModules == null)
		{
			availableModules = new AvailableModulesStorage();
			availableModules.open();
		}
		
		return availableModules;
	}
	
	/**
	 * Installs given module of given application.
	 * 
	 * @param pApplication the application name of the module.
	 * @param pModule the file handle of the module.
	 * @throws Exception if the module cannot be installed.
	 */
	public void install(String pApplication, IFileHandle pModule) throws Exception
	{
		ModuleStorage module = new ModuleStorage();
		module.open();

		// The record links the application name in APPL_ID to the module file handle in PACKAGE;
		// if insert throws, close is skipped and the exception propagates to the caller.
		Bean bean = new Bean();
		bean.put("APPL_ID", pApplication);
		bean.put("PACKAGE", pModule);

		module.insert(bean);
		module.close();
	}
}
