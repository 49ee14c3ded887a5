package com.obnodor.rad.server.http.rest;

/**
 * Abstraction for a container based on the connection technique, so every {@link ApplicationResource} can store the
 * containers independent how they are stored based on any technique. 
 */
public interface ISessionHandler
{
	/**
	 * Stores the launcher.
	 * @param pResource the application resource.
	 * @param pLauncher the new launcher to set.
	 * @return the created identifier.
	 */
	Object setLauncher(ApplicationResource pResource, MobileLauncher pLauncher);
	
	/**
	 * Gets the application container.
	 * 
	 * @param pResource the application resource
	 * @param pClientId the client id to get the container.
	 * @return the appropriate container.
	 * @throws jvx.rad.remote.SessionExpiredException if the container was already closed.
	 */
	ApplicationResource.ApplicationContainer getContainer(ApplicationResource pResource, Object pClientId);
	
	/**
	 * Removes the application container.
	 *
	 * @param pResource the application resource
	 * @param pClientId the client id to get the container.
	 * @return the removed container.
	 */
	ApplicationResource.ApplicationContainer removeContainer(ApplicationResource pResource, Object pClientId);
}
