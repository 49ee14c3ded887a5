package com.obnodor.visionx.api.addon;

/**
 * The {@link IAddOn} is an add-on of VisionX that is installed and uninstalled.
 */
public interface IAddOn
{
	/**
	 * Installs the add-on.
	 * 
	 * @param pContext the context
	 * @throws Exception if the installation fails
	 */
	public void install(IAddOnContext pContext) throws Exception;
	
	/**
	 * Uninstalls the add-on.
	 * 
	 * @param pContext the context
	 * @throws Exception if the uninstallation fails
	 */
	public void uninstall(IAddOnContext pContext) throws Exception;
	
}	// IAddOn
