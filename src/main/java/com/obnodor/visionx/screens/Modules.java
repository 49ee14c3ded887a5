/*
 * Session object that lazily opens the module storages and caches each one under a fixed session
 * key, so repeated calls return the same open storage.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.InstallableModulesStorage;
import com.obnodor.visionx.persist.ModuleStorage;

import jvx.rad.persist.IStorage;

public class Modules extends Session
{
	public IStorage getModules() throws Exception
	{
		ModuleStorage lStorage = (ModuleStorage)get("modules");
		
		// Created and opened only while the key is still empty; after that the cached instance is
		// reused.
		if (lStorage == null)
		{
			lStorage = new ModuleStorage();
			lStorage.open();
			
			put("modules", lStorage);
		}
		
		return lStorage;
	}
	
	public IStorage getStandardModules() throws Exception
	{
		InstallableModulesStorage lStorage = (InstallableModulesStorage)get("standardModules");
		
		if (lStorage == null)
		{
			lStorage = new InstallableModulesStorage();
			lStorage.open();
			
			put("standardModules", lStorage);
		}
		
		return lStorage;
	}
	
}
