package com.obnodor.visionx.server.security.tunnel;

import java.io.File;

/**
 * Interface to deploy the application.
 * 
 */
public interface IDeployment
{
	/**
	 * Configures the cloud instance for the application. 
	 * 
	 * @param pApplicationName the name of the application
	 * @param pConfigFile the config file
	 * @throws Exception if the configure fails
	 */
	public void configure(String pApplicationName, File pConfigFile) throws Exception;
	
	/**
	 * Executes the deployment process.
	 * 
	 * @param pApplicationName the name of the application
	 * @param pConfigFile the config file
	 * @return the URL to the started application
	 * @throws Exception if the deployment fails
	 */
	public String execute(String pApplicationName, File pConfigFile) throws Exception;
}
