package com.obnodor.visionx.api.module;

/**
 * The {@link IModule} is a module that is installed into or uninstalled from an application.
 */
public interface IModule
{
	/**
	 * Installs the module.
	 * 
	 * @param pContext the context
	 * @throws Exception if the installation fails
	 */
	public void install(IModuleContext pContext) throws Exception;
	
	/**
	 * Uninstalls the module.
	 * 
	 * @param pContext the context
	 * @throws Exception if the uninstallation fails
	 */
	public void uninstall(IModuleContext pContext) throws Exception;
	
}	// IModule
